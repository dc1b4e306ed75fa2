/*
 * Provides the settings step where users define their own compiler variables, handing all loading,
 * saving and editing to one VariablesEditor that fills the panel. Each lifecycle call first runs
 * the SettingsStepView behaviour and then forwards to the editor.
 */
package com.install4j.gui.views.settings;

import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.components.variables.editor.VariablesEditor;
import com.install4j.gui.views.SettingsStepView;

import net.miginfocom.swing.MigLayout;

public class CompilerVariablesView extends SettingsStepView {
    public static final String TITLE = "Compiler Variables";
    private static final String HELP_ID = "install4j.concepts.variables";

    private VariablesEditor variablesEditor;

    public CompilerVariablesView(WelcomeView view) {
        super(view);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "install4j provides a number of predefined compiler variables. In this step, you can define your own compiler variables. Compiler variables can be used in many places in the install4j GUI to customize your build process.";
    }

    @Override
    public void loadSettings(boolean firstTime) {
        super.loadSettings(firstTime);
        variablesEditor.load(firstTime);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        variablesEditor.save();
    }

    @Override
    public String getHelpId() {
        return HELP_ID;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        variablesEditor = new VariablesEditor(getMainWindow(), this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // One growing column: the editor fills the first, growing row, and a second row keeps only
        // its preferred height.
        setLayout(new MigLayout("insets 0", "[grow]", "[grow][]"));
        add(variablesEditor, "grow");
    }

    @Override
    protected void onShow() {
        // Intentionally does nothing
    }

    @Override
    public void onHide() {
        super.onHide();
        // Runs after the base onHide, so stopEditing is called on the editor every time this step
        // is hidden.
        variablesEditor.stopEditing();
    }
}

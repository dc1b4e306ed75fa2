/*
 * Provides a settings wizard step that edits the Java version requirements: a minimum and maximum
 * version, whether beta JREs are allowed, the JRE search sequence and a JRE bundling panel. The
 * widgets are built in createComponents, arranged in layoutComponents and wired in addListeners,
 * so loadSettings, saveSettings and validation rely on createComponents having run first.
 * loadSettings copies the project's installer settings into the widgets and saveSettings writes
 * them back in the same order. validateSettings chains its checks and stops at the first failure.
 * The step also registers itself on the installer settings so the minimum field follows
 * "javaMinVersion" changes made elsewhere.
 */
package com.install4j.gui.views.settings;

import com.welneria.common.selection.ui.ValueControl;
import com.welneria.common.selection.model.SelectedValue;
import com.welneria.common.selection.model.Step;
import com.welneria.common.selection.model.ValueEditor;
import com.welneria.common.selection.model.ValueSelector;
import com.welneria.common.selection.model.ValueSet;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.util.VersionUtil;
import com.melmedor.wizard.fields.VersionTextField;
import com.melmedor.wizard.jre.search.SearchSequenceEditor;
import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JavaVersionKey;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.components.ValueKeyListener;
import com.install4j.gui.views.installer.jre.bundling.JreBundlingPanel;

import java.awt.EventQueue;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own value selector over the project's Java version value set and passes itself in
 * three roles to the bundling panel; the enum accessors at the end bridge to the value editor's
 * SelectedValue.
 */
public class JavaVersionStep
    extends SettingsStepView
    implements Step, ValueSelector<JavaVersionKey>, PropertyChangeListener
{
    public static final String TITLE = "Java Version";
    /**
     * Set as the component name of the search sequence panel so the panel can be looked up by
     * name.
     */
    public static final String SEARCH_SEQUENCE_PANEL_NAME = "searchSequencePanel";

    private VersionTextField minimumVersionField;
    private VersionTextField maximumVersionField;
    private JCheckBox allowBetaCheckBox;
    private SearchSequenceEditor searchSequenceEditor;
    /**
     * Held only as a ValueControl, so this step calls nothing on it except load and save.
     */
    private ValueControl<JavaVersionKey> jreBundlingPanel;

    public JavaVersionStep(WelcomeView wizard)
    {
        super(wizard);
    }

    @Override
    public String getTitle()
    {
        return TITLE;
    }

    @Override
    public String getDescription()
    {
        return "In this step, you can specify the version requirements for your application. These will also be used " +
                "as version requirements for the generated installers. Text field with bold labels must be filled in.";
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // keep the minimum version field in sync when the setting is changed elsewhere
        if (evt.getPropertyName().equals("javaMinVersion")) {
            final String val = (String)evt.getNewValue();
            // Comparing first avoids rewriting the field with text it already holds, for example
            // when the change came from this same field.
            if (!minimumVersionField.getText().equals(val)) {
                // Defers the update to the Swing event thread, so the field changes after the
                // listener returns rather than during the settings change.
                EventQueue.invokeLater(() -> minimumVersionField.setText(val));
            }
        }
    }

    @Override
    public ValueSet<JavaVersionKey> getValueSet()
    {
        return ProjectConfig.getJavaVersionValueSet();
    }

    @Override
    public ValueEditor<JavaVersionKey> getEditor()
    {
        return getValueEditor();
    }

    public SelectedValue getSelectedValue()
    {
        // Both selection accessors delegate to the shared value editor, so they see whatever that
        // editor currently holds.
        return getValueEditor().getSelectedValue();
    }

    public void setSelectedValue(SelectedValue selectedValue)
    {
        getValueEditor().setSelectedValue(selectedValue);
    }

    @Override
    public void loadSettings(boolean resetScreen)
    {
        super.loadSettings(resetScreen);
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        // re-register so that the listener is never added twice
        installerSettings.removePropertyChangeListener(this);
        // Registering here rather than in addListeners ties the listener to the project whose
        // settings were just loaded.
        installerSettings.addPropertyChangeListener(this);
        minimumVersionField.setText(installerSettings.getJavaMinVersion(false));
        maximumVersionField.setText(installerSettings.getJavaMaxVersion(false));
        allowBetaCheckBox.setSelected(installerSettings.isAllowBeta());
        // The search sequence editor fills itself from the stored entry list; saveSettings later
        // stores back into the same list.
        searchSequenceEditor.loadSequence(installerSettings.getSearchSequence().getEntries());
        jreBundlingPanel.load();
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        // Values are trimmed on save, so surrounding spaces typed in the fields never reach the
        // settings.
        installerSettings.setJavaMinVersion(minimumVersionField.getText().trim());
        installerSettings.setJavaMaxVersion(maximumVersionField.getText().trim());
        installerSettings.setAllowBeta(allowBetaCheckBox.isSelected());
        searchSequenceEditor.storeSequence(installerSettings.getSearchSequence().getEntries());
        jreBundlingPanel.save();
    }

    @Override
    public boolean validateSettings()
    {
        // The && chain short-circuits, so only the first failing check shows an error; an empty
        // minimum, for example, stops before the range or the search sequence is checked.
        return validateVersionField(true, minimumVersionField, "minimum Java version") &&
                validateVersionField(false, maximumVersionField, "maximum Java version") &&
                validateVersionRange() &&
                validateSearchSequence();
    }

    /**
     * Accepts the range if either bound is a variable, otherwise delegates the comparison to
     * VersionUtil.isOrdered and on failure points the error at the minimum field.
     */
    private boolean validateVersionRange()
    {
        // versions given as variables cannot be compared here
        if (maximumVersionField.getText().startsWith("${") || minimumVersionField.getText().startsWith("${")) {
            return true;
        }

        if (!VersionUtil.isOrdered(minimumVersionField.getText(), maximumVersionField.getText())) {
            showError("The minimum version must be lower than the maximum version.", minimumVersionField);
            return false;
        }

        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        minimumVersionField = new VersionTextField();
        maximumVersionField = new VersionTextField();
        allowBetaCheckBox = new JCheckBox("Allow JREs with a beta version number");
        searchSequenceEditor = new SearchSequenceEditor(getMainWindow());
        // The step itself is passed three times, acting as the selector, the step and the owner
        // for the bundling panel.
        jreBundlingPanel = new JreBundlingPanel(this, this, this,
                "For JRE bundling, please see the <a href=\"install4j.concepts.mediaFiles\">media wizard</a>.");
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        setupPanelLayout();
        add(createJavaVersionPanel());
        // Only the search sequence panel gets "grow, pushy", so it absorbs any extra vertical
        // space of the step.
        add(createSearchSequencePanel(), "grow, pushy");
        add(jreBundlingPanel);
    }

    private JPanel createJavaVersionPanel()
    {
        JPanel panel = ComponentLayout.createHelpPanel("Java Version", "These Java version requirements for the JRE apply to " +
                "the generated installer as well as the generated launchers." +
                "<p>You can override the minimum and maximum Java versions in the \"Java invocation->Override Java Version\" step " +
                "of the <a href=\"install4j.concepts.launchers\">launcher wizard</a>.");
        // Two columns: the labels on the left and a growing field column on the right, wrapping
        // after each pair.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        // The first boolean is true here and false for the maximum, matching which field
        // validateVersionField treats as mandatory.
        addLabeledComponent("Minimum version:", null, minimumVersionField, panel, true, false,
                "The minimum Java version for your installer and your launchers. " +
                        "The version number can have arbitrary detail, like <tt>11</tt>, <tt>1.8.0</tt> or <tt>1.8.0_171</tt>.");
        addLabeledComponent("Maximum version:", null, maximumVersionField, panel, false, false,
                "The maximum Java version for your installer and your launchers. If empty, there is no maximum constraint." +
                        "<p>The maximum Java version can be entered with less numeric detail than the minimum Java version " +
                        "to prevent the use of a higher major or minor release. " +
                        "For example, a minimum version of <tt>11.0.1</tt> and a maximum version of <tt>11</tt> ensures " +
                        "that the highest available <tt>11.0.x >= 11.0.1</tt> JRE is used, but not a <tt>12+</tt> JRE." +
                        "</p>");
        // The checkbox spans both columns on its own row with an unrelated-size gap above it.
        HelpTextPanel.addWithHelp(allowBetaCheckBox, "spanx, newline unrel", panel, "By default, JREs with a beta version " +
                "number or JREs from an early access release cycle will not be used by the launcher. If you would like " +
                "to enable the use of these JREs, select this option.");
        return panel;
    }

    private JPanel createSearchSequencePanel()
    {
        JPanel displayPanel = ComponentLayout.createHelpPanel("JRE Search Sequence",
                "The JRE search sequence determines how your installer and launchers find a suitable JRE. " +
                        "The default setting will be suitable for most cases." +
                        "<p>Note that if you statically bundle a JRE in the media file wizard, that JRE will always be preferred.");
        displayPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        displayPanel.add(searchSequenceEditor, "grow, pushy");
        displayPanel.setName(SEARCH_SEQUENCE_PANEL_NAME);
        return displayPanel;
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        FocusListener focusListener = getFocusListener();
        minimumVersionField.addFocusListener(focusListener);
        // The key listener compares typed text against the stored minimum version returned by
        // getStoredValue.
        minimumVersionField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue()
            {
                return getValueEditor().getJavaMinVersion(false);
            }
        });
        maximumVersionField.addFocusListener(focusListener);
        maximumVersionField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue()
            {
                return getValueEditor().getJavaMaxVersion(false);
            }
        });
        // Unlike the text fields, the beta checkbox writes into the value editor as soon as it is
        // clicked.
        allowBetaCheckBox.addActionListener(e ->
                getValueEditor().setAllowBeta(allowBetaCheckBox.isSelected()));
        // Edits inside the search sequence editor only flag the project as modified; the entries
        // themselves are copied in saveSettings.
        searchSequenceEditor.addPropertyChangeListener("configModified", e ->
                getProject().setModified(true));
    }

    /**
     * Trims the text, rejects an empty mandatory value, accepts a whole "${...}" variable and
     * otherwise requires every part between '.' and '_' to parse as an int. For example
     * "1.8.0_171" yields 1, 8, 0 and 171 and passes, while "11-ea" is a single part that fails; an
     * empty optional value has no parts and passes.
     */
    private boolean validateVersionField(boolean mandatory, JTextField field, String name)
    {
        String versionString = field.getText().trim();
        if (mandatory && versionString.length() == 0) {
            showError("Please enter the " + name, field);
            return false;
        }
        if (versionString.startsWith("${") && versionString.endsWith("}")) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(versionString, "._");
        while (st.hasMoreTokens()) {
            String version = st.nextToken();
            try {
                // Parts too large for an int, such as "99999999999", also throw here and are
                // reported as invalid.
                Integer.parseInt(version);
            } catch (NumberFormatException e) {
                showError("Please enter a valid " + name + ".", field);
                return false;
            }
        }
        return true;
    }

    private boolean validateSearchSequence()
    {
        if (searchSequenceEditor.getEntryCount() == 0) {
            // No component is passed for the error, so the editor's first entry receives focus
            // instead.
            showError("Please add at least one search sequence entry.", null);
            searchSequenceEditor.focusEntry();
            return false;
        }
        return true;
    }

    @Override
    public void setSelectedEnum(Enum e)
    {
        // The cast requires the given enum to be a SelectedValue.
        setSelectedValue((SelectedValue)e);
    }

    @Override
    public Enum getSelectedEnum()
    {
        // SelectedValue is returned as an Enum, so SelectedValue itself must be an enum type.
        return getSelectedValue();
    }
}

/*
 * Wizard step with two TextLineEditor panels, one for the status line and one for the version line
 * on the splash screen, plus a button that opens a PositionDialog over the splash image. A loader
 * fills the editors from the configuration's settings objects, and saveOnChange writes an editor
 * back into its settings object on each change while the step is not loading. The step is the
 * editors' EditorContext and hands them the wizard as parent window and text field decorator.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.config.splash.TextLineSettings;
import com.melmedor.gui.splash.EditorContext;
import com.melmedor.splash.position.PositionDialog;
import com.melmedor.splash.position.TextLineEditor;
import com.melmedor.util.PathResolver;
import com.melmedor.wizard.ConfigWizard;
import com.melmedor.wizard.components.TextFieldWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The status line and the version line drawn on the splash screen.
 */
public class TextLinesStep extends ConfigStep implements EditorContext {
    private final TextLineEditor statusEditor;
    private final TextLineEditor versionEditor;

    public TextLinesStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.TEXT_LINES_ID, "Two lines of text can be drawn on the splash screen image: a status line and a "
                + "version line.");
        statusEditor = new TextLineEditor(this, "Status line:", "status line", null);
        versionEditor = new TextLineEditor(this, "Version line:", "version line", null);
        add(statusEditor, "spanx, growx");
        add(versionEditor, "spanx, growx, gaptop para");
        JButton positionButton = new JButton("Position Text Lines Visually");
        positionButton.addActionListener(e -> showPositionDialog());
        add(positionButton, "spanx, gaptop para");
        // Loading sets the editors' controls, which fires the listeners installed by saveOnChange;
        // those save only while isLoading is false.
        addLoader(() -> {
            statusEditor.loadSettings(getConfig().getStatusLine());
            versionEditor.loadSettings(getConfig().getVersionLine());
        });
        // The supplier fetches the settings object at every save, so saves reach whatever
        // configuration the step holds at that moment.
        saveOnChange(statusEditor, () -> getConfig().getStatusLine());
        saveOnChange(versionEditor, () -> getConfig().getVersionLine());
    }

    @Override
    public Window getParentWindow() {
        return getWizard();
    }

    @Override
    public TextFieldWrapper getTextFieldDecorator() {
        return getWizard();
    }

    private void showPositionDialog() {
        // The stored path is trimmed and passed to PathResolver.resolve with the base directory,
        // so a relative name can be found there.
        File imageFile = PathResolver.resolve(getConfig().get(ProjectConfig.SPLASH_IMAGE).trim(), getConfig().getBaseDirectory());
        Image image = null;
        try {
            // A missing file and a failed read both leave image null, and ImageIO.read also
            // returns null for a file it cannot decode.
            image = imageFile.isFile() ? ImageIO.read(imageFile) : null;
        } catch (IOException e) {
            // reported below
        }
        if (image == null) {
            showWarning("Please choose a readable splash screen image in the splash screen step first.");
            return;
        }
        new PositionDialog(this, image, statusEditor, versionEditor).setVisible(true);
    }

    /**
     * Saves the editor into the settings whenever one of its controls is changed by the user, and
     * when the editor reports a colour chosen with its colour button.
     */
    private void saveOnChange(TextLineEditor editor, Supplier<TextLineSettings> settings) {
        // Each save writes the whole editor into the settings object and then calls modified.
        Runnable save = () -> {
            if (!isLoading()) {
                editor.saveSettings(settings.get());
                modified();
            }
        };
        listenTo(editor, save);
        editor.addPropertyChangeListener("color", e -> save.run());
    }

    /**
     * Walks the component tree depth first. A spinner gets a change listener and the walk stops
     * there, so the text field inside the spinner does not save a second time. A text component
     * gets a document listener and a toggle button an action listener, and then the children of
     * every container are visited.
     */
    private static void listenTo(Component component, Runnable save) {
        if (component instanceof JSpinner) {
            ((JSpinner)component).addChangeListener(e -> save.run());
            return;
        }
        if (component instanceof JTextComponent) {
            ((JTextComponent)component).getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    save.run();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    save.run();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    save.run();
                }
            });
        } else if (component instanceof JToggleButton) {
            ((JToggleButton)component).addActionListener(e -> save.run());
        }
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                listenTo(child, save);
            }
        }
    }
}

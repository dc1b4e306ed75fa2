package com.install4j.gui.views.components;

import com.welneria.internal.gui.ButtonFactory;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.gui.views.settings.languages.LocalizationFileChooser;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A localization file field with a button that chooses the file. A chosen file is written to the
 * project at once and marks it modified.
 */
public class LocalizationEditor {
    private final JTextField textField;
    private final JPanel panel;

    public LocalizationEditor(JTextField textField, SettingsStepView step, LocalizationFileChooser chooser, EditorType.Mode mode) {
        this.textField = textField;
        JButton chooseButton = ButtonFactory.createBrowseButton();
        chooseButton.addActionListener(e -> {
            File file = chooser.chooseFile(step, textField.getText(), mode);
            if (file != null) {
                textField.setText(file.getPath());
                if (step.getProject() != null) {
                    step.saveSettings();
                    step.modified();
                }
            }
        });
        panel = ButtonFactory.createBrowsePanel(step.getWizardView().decorate(textField, true), chooseButton);
    }

    public JTextField getTextField() {
        return textField;
    }

    /**
     * The field and its button, to be added to the layout in place of the field.
     */
    public JPanel getPanel() {
        return panel;
    }
}

/*
 * Shows the closing text and a button that calls save(true). save takes the file from the config
 * or from a chooser, adds the suffix when it is missing, and writes through Project. Only a
 * successful write hands the config back to the wizard with setConfig.
 */
package com.melmedor.wizard.steps;

import com.melmedor.Project;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The last step: offers to save the configuration.
 */
public class FinishedStep extends ConfigStep {

    public FinishedStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.FINISHED_ID, "The executable has been created. Save the configuration to change or compile it again later, "
                + "in this wizard or with the command line compiler, which takes the configuration file as its argument.");
        JButton saveButton = new JButton("Save configuration...");
        saveButton.addActionListener(e -> save(true));
        add(saveButton, "spanx");
    }

    /**
     * Saves the configuration, asking for the file first if askForFile is set or the
     * configuration has no file yet. Returns false if the user cancelled or saving failed.
     */
    public boolean save(boolean askForFile) {
        ProjectConfig config = getConfig();
        File file = config.getFile();
        if (askForFile || file == null) {
            // The chooser opens in the current file's folder, or in the project's last directory
            // when the config has no file yet.
            JFileChooser chooser = new JFileChooser(file != null ? file.getParentFile() : Project.getInstance().getLastDirectory());
            chooser.setDialogTitle("Save configuration");
            // The extension filter takes FILE_SUFFIX without its first character.
            chooser.setFileFilter(new FileNameExtensionFilter("Configuration files", Project.FILE_SUFFIX.substring(1)));
            // Cancelling or closing the chooser returns false, and nothing is written.
            if (chooser.showSaveDialog(getWizard()) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            file = chooser.getSelectedFile();
            // A name typed without the suffix gets it added, and a name already ending in it is
            // kept as it is.
            if (!file.getName().endsWith(Project.FILE_SUFFIX)) {
                file = new File(file.getParentFile(), file.getName() + Project.FILE_SUFFIX);
            }
        }
        try {
            Project.getInstance().save(config, file);
        } catch (IOException e) {
            // A write failure is shown as a warning and returns false without calling setConfig.
            showWarning("The configuration could not be saved: " + e.getMessage());
            return false;
        }
        getWizard().setConfig(config);
        return true;
    }
}

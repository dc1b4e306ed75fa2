/*
 * First wizard step: it shows the name of the current configuration and can start a new
 * configuration or open one from a file. Both actions first call confirmSaveChanges on the wizard
 * and stop if it returns false. Otherwise they hand a ProjectConfig to the wizard through
 * setConfig.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ButtonFactory;
import com.melmedor.Project;
import com.melmedor.config.ConfigModel;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Starts a new configuration or opens a saved configuration file.
 */
public class WelcomeStep extends ConfigStep {
    private final JLabel nameLabel = new JLabel();

    public WelcomeStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.WELCOME_ID, "This wizard creates an executable that starts a Java application: it finds a suitable Java "
                + "runtime environment, builds the class path and runs the main class. Its settings are kept in a configuration file, "
                + "which the command line compiler compiles as well.");
        add(new JLabel("Configuration:"));
        add(nameLabel);
        JButton newButton = new JButton("New configuration");
        newButton.addActionListener(e -> newConfig());
        JButton openButton = new JButton("Open configuration...");
        openButton.addActionListener(e -> openConfig());
        add(newButton, "spanx, split 2, gaptop para");
        add(openButton);
        // An empty name makes the label read "new configuration" until a caller sets another name.
        setDisplayName("");
    }

    /**
     * An empty name stands for a new configuration.
     */
    public void setDisplayName(String displayName) {
        // For example "" shows "new configuration", while "demo" shows demo unchanged.
        nameLabel.setText(displayName.isEmpty() ? "new configuration" : displayName);
    }

    private void newConfig() {
        if (getWizard().confirmSaveChanges()) {
            getWizard().setConfig(new ProjectConfig(new ConfigModel()));
        }
    }

    private void openConfig() {
        if (!getWizard().confirmSaveChanges()) {
            return;
        }
        File file = ButtonFactory.chooseFile(this, Project.getInstance().getLastDirectory(), "Open configuration",
                new String[] {Project.FILE_SUFFIX}, "Configuration files");
        // With a null file nothing is loaded; if load throws, its message is shown as a warning
        // and the current configuration stays in place.
        if (file != null) {
            try {
                getWizard().setConfig(Project.getInstance().load(file));
            } catch (IOException e) {
                showWarning(e.getMessage());
            }
        }
    }
}

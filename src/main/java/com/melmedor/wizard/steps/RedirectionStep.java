/*
 * Wizard step with two checkbox and file name pairs, one for stderr and one for stdout, each value
 * stored under its own ProjectConfig key.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ComponentLayout;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import javax.swing.JCheckBox;

/**
 * Redirection of the application's error and standard output to files.
 */
public class RedirectionStep extends ConfigStep {

    public RedirectionStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.REDIRECTION_ID, "The output of the application can be written to files, relative to the executable's directory.");
        JCheckBox stderr = addCheckBox("Redirect stderr", ProjectConfig.REDIRECT_STDERR);
        // The file field is passed to bindEnabled with the checkbox created just before it, so
        // each file field is paired with its own checkbox.
        ComponentLayout.bindEnabled(addTextField("Stderr file:", ProjectConfig.STDERR_FILE), stderr);
        JCheckBox stdout = addCheckBox("Redirect stdout", ProjectConfig.REDIRECT_STDOUT);
        ComponentLayout.bindEnabled(addTextField("Stdout file:", ProjectConfig.STDOUT_FILE), stdout);
    }
}

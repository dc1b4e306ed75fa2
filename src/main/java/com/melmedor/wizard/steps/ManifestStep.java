/*
 * Binds the execution level combo box and the DPI aware check box to their config keys. Each
 * change is stored at once through store, and the step adds no input check.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * The rights the executable needs and whether the application scales with the display.
 */
public class ManifestStep extends ConfigStep {

    public ManifestStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.MANIFEST_ID, "Options for how the executable is run.");
        addComboBox("Execution level:", ProjectConfig.EXECUTION_LEVEL, ProjectConfig.ExecutionLevel.class);
        addHelp("With \"Require administrator\" the executable refuses to start for other users than root.");
        addCheckBox("DPI aware: the application scales its user interface itself", ProjectConfig.DPI_AWARE);
    }
}

/*
 * Wizard step with one checkbox, stored under WIN64, that chooses whether a 64-bit executable is
 * generated.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * Whether the executable needs a 64-bit Java runtime.
 */
public class Win64Step extends ConfigStep {

    public Win64Step(ConfigWizard wizard) {
        super(wizard, ConfigWizard.WIN64_ID, "A 64-bit executable only starts 64-bit Java runtime environments.");
        addCheckBox("Generate a 64-bit executable", ProjectConfig.WIN64);
    }
}

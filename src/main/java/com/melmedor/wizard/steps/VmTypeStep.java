/*
 * Wizard step with radio buttons for the ProjectConfig.PreferredVm constants, storing the choice
 * under PREFERRED_VM.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * The VM the Java runtime is asked for.
 */
public class VmTypeStep extends ConfigStep {

    public VmTypeStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.VM_TYPE_ID, "Choose the VM that the Java runtime environment should use.");
        addRadioButtons(ProjectConfig.PREFERRED_VM, ProjectConfig.PreferredVm.class);
    }
}

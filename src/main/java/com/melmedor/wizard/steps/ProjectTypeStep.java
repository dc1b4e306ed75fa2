package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * Chooses whether the executable uses the JAR files of a distribution or carries them inside.
 */
public class ProjectTypeStep extends ConfigStep {

    public ProjectTypeStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.PROJECT_TYPE_ID, "Choose how the executable finds the JAR files of your application.");
        addRadioButtons(ProjectConfig.MODE, ProjectConfig.Mode.class);
        addHelp("In JAR in executable mode the executable unpacks its files into a temporary directory when it starts and deletes "
                + "them when the application ends.");
    }
}

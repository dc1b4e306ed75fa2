/*
 * Wizard step with text fields for the service name and its description, each stored under its
 * ProjectConfig key; the help text belongs to the name field.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * Name and description of a service executable.
 */
public class ServiceStep extends ConfigStep {

    public ServiceStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.SERVICE_ID, "These settings are used if the executable type is \"Service\".");
        addTextField("Service name:", ProjectConfig.SERVICE_NAME);
        addHelp("Empty for the name of the executable. The service keeps its process ID in the file .NAME.pid next to the executable.");
        addTextField("Description:", ProjectConfig.SERVICE_DESCRIPTION);
    }
}

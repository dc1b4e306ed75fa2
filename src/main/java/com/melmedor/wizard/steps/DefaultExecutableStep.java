package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.util.Locale;

/**
 * Proposes the application's short name, in lower case and without blanks, as executable name.
 */
public class DefaultExecutableStep extends ExecutableStep {

    public DefaultExecutableStep(ConfigWizard wizard) {
        super(wizard);
    }

    @Override
    protected String getDefaultExecutableName() {
        return getConfig().get(ProjectConfig.APPLICATION_NAME).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
    }
}

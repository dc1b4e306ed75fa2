/*
 * Proposes the config's application short name with outer whitespace trimmed, so " My App "
 * becomes "My App".
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * Proposes the application's short name as product name.
 */
public class DefaultVersionInfoStep extends VersionInfoStep {

    public DefaultVersionInfoStep(ConfigWizard wizard) {
        super(wizard);
    }

    @Override
    protected String getDefaultProductName() {
        return getConfig().get(ProjectConfig.APPLICATION_NAME).trim();
    }
}

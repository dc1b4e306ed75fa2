package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ComponentLayout;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;
import com.melmedor.wizard.fields.VersionTextField;

import javax.swing.JCheckBox;

/**
 * Version information written into the executable. An empty product name is set to the default
 * when the step is shown.
 */
public abstract class VersionInfoStep extends ConfigStep {

    protected VersionInfoStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.VERSION_INFO_ID, "Version information is written at the top of the executable.");
        JCheckBox enabled = addCheckBox("Add version information", ProjectConfig.VERSION_INFO);
        ComponentLayout.bindEnabled(addTextField("Product name:", ProjectConfig.PRODUCT_NAME), enabled);
        ComponentLayout.bindEnabled(addTextField("Version:", ProjectConfig.VERSION, new VersionTextField()), enabled);
        ComponentLayout.bindEnabled(addTextField("Company name:", ProjectConfig.COMPANY_NAME), enabled);
        ComponentLayout.bindEnabled(addTextField("Description:", ProjectConfig.FILE_DESCRIPTION), enabled);
        ComponentLayout.bindEnabled(addTextField("Copyright:", ProjectConfig.COPYRIGHT), enabled);
    }

    /**
     * The product name proposed while there is none; may be empty.
     */
    protected abstract String getDefaultProductName();

    @Override
    public void onShow() {
        if (getConfig().get(ProjectConfig.PRODUCT_NAME).isEmpty()) {
            getConfig().set(ProjectConfig.PRODUCT_NAME, getDefaultProductName());
        }
        super.onShow();
    }
}

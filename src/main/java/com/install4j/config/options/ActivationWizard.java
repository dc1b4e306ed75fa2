/*
 * Activation wizard that opens on the edition selection panel and saves the global settings once
 * activation completes.
 */
package com.install4j.config.options;

import com.welneria.internal.license.AbstractActivationWizard;
import com.welneria.internal.license.WizardPanel;
import com.install4j.config.GlobalSettings;

public class ActivationWizard extends AbstractActivationWizard {
    @Override
    protected WizardPanel createPanel() {
        return new EditionSelectionPanel(this);
    }

    @Override
    protected void afterActivation() {
        try {
            // Any exception from saving is swallowed, so activation still counts as finished even
            // if the settings cannot be written.
            GlobalSettings.getInstance().save();
        } catch (Exception ignored) {
        }
    }
}

package com.welneria.internal.wizard;

/**
 * Notified by a WizardFrame when it shows a step, and with DIALOG_COMPLETED when the user finishes
 * the wizard.
 */
public interface WizardListener {

    /**
     * @param stepId the id of the step now shown, or WizardFrame.DIALOG_COMPLETED
     */
    void stepChanged(String stepId);
}

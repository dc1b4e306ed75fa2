package com.welneria.internal.license;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Holds the activation page and runs the activation. The page is created on first use, so a
 * subclass is fully constructed before {@link #createPanel()} runs.
 */
public abstract class AbstractActivationWizard extends JPanel {
    private WizardPanel panel;

    protected AbstractActivationWizard() {
        super(new BorderLayout());
    }

    protected abstract WizardPanel createPanel();

    /**
     * Runs after a licence was accepted, to keep it (for example by saving the settings).
     */
    protected abstract void afterActivation();

    /**
     * The page, created, filled from the licence in force and added on the first call.
     */
    public WizardPanel getPanel() {
        if (panel == null) {
            panel = createPanel();
            panel.initValues();
            add(panel, BorderLayout.CENTER);
        }
        return panel;
    }

    /**
     * Applies the page; true if the licence was accepted.
     */
    public boolean finish() {
        if (!getPanel().commit()) {
            return false;
        }
        afterActivation();
        return true;
    }
}

package com.welneria.internal.wizard;

import javax.swing.JPanel;

/**
 * One page of a WizardFrame. A page is initialized once, the first time its step is shown.
 */
public abstract class WizardPage extends JPanel {
    private final WizardFrame ownerWizard;
    private final String id;
    private boolean initialized;

    /**
     * @param id the id of the step the page is shown for, unless the wizard assigns it to another
     */
    protected WizardPage(WizardFrame ownerWizard, String id) {
        this.ownerWizard = ownerWizard;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public WizardFrame getOwnerWizard() {
        return ownerWizard;
    }

    /**
     * One-time set-up, run just before the page is shown for the first time.
     */
    protected void initialize() {
    }

    final void ensureInitialized() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
    }

    /**
     * Called by the wizard's listener each time the page's step is shown.
     */
    public void onShow() {
    }

    /**
     * Brings the page's display up to date, for example after the data it shows has changed.
     */
    public void refresh() {
        revalidate();
        repaint();
    }

    /**
     * Asked before the wizard leaves the page with Next or Finish; a page that returns false has
     * told the user what is wrong and stays shown.
     */
    public boolean checkInput() {
        return true;
    }

    /**
     * Called when the user asks for the result of the wizard to be built from this page.
     */
    public abstract void onCompileRequested();
}

/*
 * Supplies the product-specific parts of the shared activation dialog: the wizard to run, the
 * product title and URL from the application constants, and the license held by the global
 * settings singleton.
 */
package com.install4j.config.options;

import com.welneria.internal.license.AbstractActivationWizard;
import com.welneria.internal.license.License;
import com.melmedor.config.license.AbstractActivationDialog;
import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;

import java.net.URL;

import javax.swing.JComponent;

public class ActivationDialog extends AbstractActivationDialog {
    public ActivationDialog(JComponent parent) {
        super(parent, true);
    }

    @Override
    protected AbstractActivationWizard createWizard() {
        // A new wizard is built on each call, so this dialog keeps no wizard state of its own.
        return new ActivationWizard();
    }

    @Override
    protected String getProductTitle() {
        return Install4JApplication.PRODUCT_TITLE;
    }

    @Override
    protected License getLicense() {
        // The license is read from the shared settings on every call instead of being cached, so a
        // license later replaced in the settings is the one the dialog sees.
        return GlobalSettings.getInstance().getLicense();
    }

    @Override
    protected URL getProductUrl() {
        return Install4JApplication.PRODUCT_URL;
    }
}

/*
 * Shows the given certificate selections in a list dialog with the given title and message; the
 * two size constants are passed to the base dialog unchanged.
 */
package com.install4j.gui.views.settings;

import com.welneria.internal.gui.ListSelectionDialog;
import com.install4j.gui.views.settings.dialogs.CertificateSelection;

import java.awt.Component;
import java.util.List;

/**
 * Lets the user pick one of the certificates found in a keystore.
 */
public class CertificateKeystoreDialog extends ListSelectionDialog<CertificateSelection> {
    private static final int WIDTH = -700;
    private static final int HEIGHT = -350;

    public CertificateKeystoreDialog(Component parent, List<CertificateSelection> certificates, String title, String message) {
        super(parent, certificates, title, message, WIDTH, HEIGHT);
    }
}

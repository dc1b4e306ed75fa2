/*
 * Edits the subject, issuer and serial number of a certificate identifier in a dialog. The
 * constructor copies the stored values into the three fields, and onOk writes them back trimmed,
 * but only after the subject check passes; no other code here changes the identifier.
 */
package com.install4j.gui.views.settings.dialogs;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.TextLabel;
import com.install4j.DialogUtil;
import com.install4j.config.options.CertificateIdentifier;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a certificate identifier by hand: the subject, the issuer and optionally the serial
 * number. OK writes them into the identifier; the subject is required.
 */
public class ConfigureCertificateDialog extends BaseDialog {
    private final CertificateIdentifier certificate;
    private final JTextField subjectField = new JTextField(40);
    private final JTextField issuerField = new JTextField(40);
    private final JTextField serialField = new JTextField(40);

    public ConfigureCertificateDialog(Window owner, CertificateIdentifier certificate) {
        super(owner);
        this.certificate = certificate;
        subjectField.setText(certificate.getSubject(false));
        issuerField.setText(certificate.getIssuer(false));
        serialField.setText(certificate.getSerialNumber(false));
        initDialog();
    }

    @Override
    protected String getDialogTitle() {
        return "Configure Certificate";
    }

    @Override
    protected JComponent createContentComponent() {
        // Two columns with the second filling the width; the explanatory text spans both and keeps
        // a minimum width of 300.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow, fill]"));
        panel.add(new TextLabel("The certificate is looked up by its subject and issuer, given as distinguished names like "
                + "<tt>CN=My Company, O=My Company, C=US</tt>. The serial number (hexadecimal) is only needed if several "
                + "certificates match."), "spanx, growx, wmin 300, gapbottom para");
        panel.add(new JLabel("Subject:"));
        panel.add(subjectField);
        panel.add(new JLabel("Issuer:"));
        panel.add(issuerField);
        panel.add(new JLabel("Serial number:"));
        panel.add(serialField);
        return panel;
    }

    @Override
    protected void onOk() {
        // A subject of only blanks counts as empty: the error is shown, focus moves to the subject
        // field and the dialog stays open because super.onOk is not reached.
        if (subjectField.getText().trim().isEmpty()) {
            DialogUtil.showMessage(this, getDialogTitle(), "Please enter the subject of the certificate.", JOptionPane.ERROR_MESSAGE);
            subjectField.requestFocusInWindow();
            return;
        }
        certificate.setSubject(subjectField.getText().trim());
        // Issuer and serial number are not checked and may be stored as empty strings.
        certificate.setIssuer(issuerField.getText().trim());
        certificate.setSerialNumber(serialField.getText().trim());
        super.onOk();
    }
}

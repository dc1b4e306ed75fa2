/*
 * Builds a dialog around an activation wizard supplied by the subclass, with Purchase, OK and
 * Cancel buttons, the first time it is shown. The subclass also supplies the title, licence and
 * product URL, and showDialog calls buildContent once before showing the window. Only a successful
 * wizard.finish() from OK sets the activated flag; Cancel, Escape and the window's close button
 * just dispose. Purchase turns the wizard panel's replacements into query parameters on the
 * product URL and opens it.
 */
package com.melmedor.config.license;

import com.install4j.gui.actions.LinkAction;
import com.welneria.internal.license.AbstractActivationWizard;
import com.welneria.internal.license.License;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The activation dialog: the wizard's page with Purchase, OK and Cancel. OK activates what was
 * entered and closes the dialog only if the licence was accepted. Purchase opens the product URL
 * with the page's replacements (product, version, edition, ...) as query parameters.
 */
public abstract class AbstractActivationDialog extends JDialog {
    private AbstractActivationWizard wizard;
    /**
     * Reset to false by each showDialog and set only by OK after a successful finish.
     */
    private boolean activated;

    protected AbstractActivationDialog(JComponent parent, boolean modal) {
        // A null parent, or one not inside a window, leaves the dialog without an owner. Modal
        // means application-modal, so every other window of the application is blocked while the
        // dialog is open.
        super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    protected abstract AbstractActivationWizard createWizard();

    protected abstract String getProductTitle();

    protected abstract License getLicense();

    protected abstract URL getProductUrl();

    /**
     * Shows the dialog; for a modal dialog, returns after it closed whether a licence was
     * activated.
     */
    public boolean showDialog() {
        // The wizard doubles as the built-once marker, so repeated calls reuse the same
        // components.
        if (wizard == null) {
            buildContent();
        }
        activated = false;
        // For a modal dialog this blocks until dispose; a modeless one returns at once, so the
        // result is false and callers must check isActivated later.
        setVisible(true);
        return activated;
    }

    public boolean isActivated() {
        return activated;
    }

    private void buildContent() {
        setTitle(getProductTitle() + " Licence");
        wizard = createWizard();
        wizard.getPanel();
        wizard.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JButton purchaseButton = new JButton("Purchase...");
        purchaseButton.addActionListener(e -> purchase());
        // Disabled without a product URL, which keeps purchase() from dereferencing a null URL.
        purchaseButton.setEnabled(getProductUrl() != null);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // A false finish leaves the dialog open so the entry can be corrected.
            if (wizard.finish()) {
                activated = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new MigLayout("insets dialog", "[]push[sg button][sg button]"));
        buttons.add(purchaseButton);
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(wizard, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has the focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void purchase() {
        Map<String, String> replacements = new LinkedHashMap<>();
        wizard.getPanel().fillReplacements(replacements);
        StringBuilder address = new StringBuilder(getProductUrl().toString());
        // Starts with '&' when the URL already has a query. For example, a URL with no query and
        // replacements product=a, version=5 gives URL?product=a&version=5, in the map's insertion
        // order.
        char separator = getProductUrl().getQuery() == null ? '?' : '&';
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            address.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        try {
            // opened as the other links are: with the settings' browser command, else the desktop's
            new LinkAction(new URL(address.toString())).actionPerformed(null);
        } catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(this, "The browser could not be opened. Please visit\n" + address, "Purchase", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

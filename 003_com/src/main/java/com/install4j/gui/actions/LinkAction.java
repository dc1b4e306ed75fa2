package com.install4j.gui.actions;

import com.install4j.DialogUtil;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Opens a web address in the system's browser.
 */
public class LinkAction extends AbstractAction {
    private final URL url;

    public LinkAction(URL url) {
        super(url.toString());
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            DialogUtil.showMessage(null, "Could not open the browser", "Please open " + url + " in your browser.", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

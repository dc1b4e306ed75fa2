package com.install4j.gui.actions;

import com.install4j.DialogUtil;
import com.install4j.config.GlobalSettings;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Opens a web address with the browser command of the global settings (the address is added as its
 * last argument) or, when none is set, in the system's browser.
 */
public class LinkAction extends AbstractAction {
    private final URL url;

    public LinkAction(URL url) {
        super(url.toString());
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = GlobalSettings.getInstance().getBrowserCommand();
        try {
            if (command != null && !command.isBlank()) {
                List<String> commandLine = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
                commandLine.add(url.toString());
                new ProcessBuilder(commandLine).start();
                return;
            }
            Desktop.getDesktop().browse(url.toURI());
        } catch (Exception ex) {
            DialogUtil.showMessage(null, "Could not open the browser", "Please open " + url + " in your browser.", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

package com.install4j.config.ui;

import com.install4j.config.GlobalSettings;
import com.welneria.internal.license.License;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A footer line that shows the licence the program runs under, on the background of the given
 * content pane.
 */
public class Footer extends JPanel {
    public Footer(JPanel contentPane) {
        super(new MigLayout("insets 0", "[grow]"));
        setBackground(contentPane.getBackground());
        License license = GlobalSettings.getInstance().getLicense();
        add(new JLabel(license.getDescription()));
    }
}

/*
 * Draws the bold heading strip above the current view. It takes the root panel's background and a
 * one-pixel bottom rule coloured by the theme, and update replaces its text.
 */
package com.install4j.gui;

import com.welneria.internal.gui.ComponentLayout;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The bar above the current view that names its section and, if it has one, the part shown.
 */
public class SectionBar extends JPanel {
    /**
     * A single space keeps the label one text line high before the first update.
     */
    private final JLabel label = new JLabel(" ");

    public SectionBar(RootViewPanel rootViewPanel) {
        super(new MigLayout("insets 6 10 6 10", "[grow]"));
        setBackground(rootViewPanel.getBackground());
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize2D() + 2));
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ComponentLayout.isDarkTheme() ? java.awt.Color.DARK_GRAY : java.awt.Color.LIGHT_GRAY));
        add(label, "growx");
    }

    public void update(String section, String subsection) {
        // With a null subsection only the section shows; "Build" and "Log" give "Build  › Log".
        label.setText(subsection != null ? section + "  \u203a  " + subsection : section);
    }
}

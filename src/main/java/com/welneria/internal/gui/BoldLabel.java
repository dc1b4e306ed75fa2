package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A transparent holder for a single label, for values such as a file path that are shown on a
 * line of their own. The label is reached through {@link #getLabel()}.
 */
public class BoldLabel extends JPanel {
    private final JLabel label = new JLabel();

    /**
     * With bold set the label starts out in the bold variant of its font.
     */
    public BoldLabel(boolean bold) {
        super(new BorderLayout());
        setOpaque(false);
        if (bold) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        add(label, BorderLayout.CENTER);
    }

    public JLabel getLabel() {
        return label;
    }
}

package com.welneria.internal.gui;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A compact button with an icon and a short text, for strips next to a label. It uses the
 * label's font so the strip reads as one line, and shows a longer description as its tool tip.
 */
public class ToolButton extends JButton {
    public ToolButton(String description, String text, Icon icon, JComponent label) {
        super(text, icon);
        setToolTipText(description);
        setFont(label.getFont());
        setMargin(new Insets(2, 6, 2, 6));
        setFocusable(false);
    }
}

package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A button that runs an action. In link style it looks like a hyperlink: no border or background,
 * underlined text in the link colour and a hand cursor.
 */
public class ActionButton extends JButton {
    private static final Color LINK_COLOR = new Color(0x1A, 0x5F, 0xB4);

    public ActionButton(String text, ActionListener listener) {
        super(text);
        addActionListener(listener);
    }

    public void setLinkStyle(boolean linkStyle) {
        setBorderPainted(!linkStyle);
        setContentAreaFilled(!linkStyle);
        setFocusPainted(!linkStyle);
        setMargin(linkStyle ? new Insets(0, 0, 0, 0) : UIManager.getInsets("Button.margin"));
        setCursor(linkStyle ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
        setForeground(linkStyle ? LINK_COLOR : UIManager.getColor("Button.foreground"));
        Font font = UIManager.getFont("Button.font");
        if (linkStyle && font != null) {
            font = font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        }
        setFont(font);
    }
}

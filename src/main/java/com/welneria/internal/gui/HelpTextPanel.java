package com.welneria.internal.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Adds components to a MigLayout panel together with a help text.
 * <p>
 * With {@code addWithHelp} a small help icon follows the component in the same cell; pointing at
 * it shows the text as a tool tip and clicking it opens the text in a popup. The constraints have
 * the form "component|help": the part before '|' goes to the component, the optional part after
 * it to the help icon, for example "growx|wrap". The icon is hidden whenever the component is.
 * <p>
 * With {@code addWithInlineHelp} the text is shown in small type right below the component.
 */
public final class HelpTextPanel {
    private static final int POPUP_TEXT_WIDTH = 350;
    private static final int INLINE_INDENT = 20;

    private HelpTextPanel() {
    }

    public static void addWithHelp(Component component, Container panel, String helpHtml) {
        addWithHelp(component, "", panel, helpHtml);
    }

    public static void addWithHelp(Component component, String constraints, Container panel, String helpHtml) {
        int separator = constraints.indexOf('|');
        String componentConstraints = separator < 0 ? constraints : constraints.substring(0, separator);
        String helpConstraints = separator < 0 ? "" : constraints.substring(separator + 1);
        add(panel, component, join(componentConstraints, "split 2"));
        HelpIcon helpIcon = new HelpIcon(helpHtml);
        if (component instanceof JComponent) {
            ComponentLayout.linkDependent(helpIcon, (JComponent) component);
        }
        add(panel, helpIcon, join("gapleft 4", helpConstraints));
    }

    public static void addWithInlineHelp(Component component, Container panel, String helpHtml) {
        addWithInlineHelp(component, "", panel, helpHtml);
    }

    /**
     * The component and its text are put into one cell, which gets the constraints. The text is
     * disabled and hidden together with the component.
     */
    public static void addWithInlineHelp(Component component, String constraints, Container panel, String helpHtml) {
        JPanel cell = new JPanel(new MigLayout("insets 0, wrap, novisualpadding", "[grow]", "[]0[]"));
        cell.setOpaque(false);
        cell.add(component);
        TextLabel text = new TextLabel(helpHtml, component);
        Font font = text.getFont();
        text.setFont(font.deriveFont(font.getSize2D() - 1));
        cell.add(text, "gapleft " + INLINE_INDENT + ", growx, wmin 100");
        if (component instanceof JComponent) {
            ComponentLayout.linkDependent(cell, (JComponent) component);
        }
        int separator = constraints.indexOf('|');
        add(panel, cell, separator < 0 ? constraints : constraints.substring(0, separator));
    }

    /**
     * A check box followed by the field it switches on, with help for the field. The caller keeps
     * the field's enabled state in step with the check box.
     */
    public static void addCheckBoxWithHelp(JComponent checkBox, Component field, String constraints, Container panel, String helpHtml) {
        add(panel, checkBox, "");
        addWithHelp(field, constraints, panel, helpHtml);
    }

    private static String join(String first, String second) {
        if (first.trim().isEmpty()) {
            return second;
        } else if (second.trim().isEmpty()) {
            return first;
        }
        return first + ", " + second;
    }

    private static void add(Container panel, Component component, String constraints) {
        if (panel.getLayout() instanceof MigLayout) {
            panel.add(component, constraints);
        } else {
            panel.add(component);
        }
    }

    private static class HelpIcon extends JLabel {
        HelpIcon(String helpHtml) {
            super(new QuestionMarkIcon());
            setToolTipText("<html><body style='width: " + POPUP_TEXT_WIDTH + "px'>" + helpHtml + "</body></html>");
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    JPopupMenu popup = new JPopupMenu();
                    TextLabel text = new TextLabel(helpHtml);
                    text.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
                    popup.add(text);
                    popup.show(HelpIcon.this, 0, getHeight());
                }
            });
        }
    }

    /**
     * A question mark in a circle, in the label foreground colour.
     */
    private static class QuestionMarkIcon implements Icon {
        private static final int SIZE = 14;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Color color = UIManager.getColor("Label.foreground");
                g2.setColor(color != null ? color : Color.DARK_GRAY);
                g2.setStroke(new BasicStroke(1.2f));
                g2.drawOval(x, y, SIZE - 1, SIZE - 1);
                g2.setFont(c.getFont().deriveFont(Font.BOLD, 10f));
                FontMetrics metrics = g2.getFontMetrics();
                g2.drawString("?", x + (SIZE - metrics.stringWidth("?")) / 2f, y + (SIZE + metrics.getAscent() - metrics.getDescent()) / 2f);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}

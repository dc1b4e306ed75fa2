/*
 * Paints a small badge: a filled circle, gray when disabled, with the current step number centered
 * in white bold label font. Setting the step repaints it. The size defaults to 20 by 20 unless a
 * preferred size is set, and the minimum size follows the preferred size.
 */
package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The number of a step in a list of steps, drawn as a white number in a filled circle.
 */
public class StepLabel extends JComponent {
    private static final int SIZE = 20;
    private static final Color FILL = new Color(0x4A, 0x7E, 0xBB);

    private int step;

    public StepLabel(int step) {
        this.step = step;
        setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
    }

    public void setStep(int step) {
        this.step = step;
        repaint();
    }

    public int getStep() {
        return step;
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(SIZE, SIZE);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the rendering hints, colour and font do not leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Subtracting one keeps the oval's outline inside the bounds; at 20 by 30 the diameter
            // is 19, drawn at x 0, y 5.
            int diameter = Math.min(getWidth(), getHeight()) - 1;
            int x = (getWidth() - diameter) / 2;
            int y = (getHeight() - diameter) / 2;
            g2.setColor(isEnabled() ? FILL : Color.GRAY);
            g2.fillOval(x, y, diameter, diameter);
            g2.setColor(Color.WHITE);
            g2.setFont(getFont());
            FontMetrics metrics = g2.getFontMetrics();
            String text = String.valueOf(step);
            // Placing the baseline at (height + ascent - descent) / 2 centers the glyphs' visible
            // extent vertically.
            g2.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2f, (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2f);
        } finally {
            g2.dispose();
        }
    }
}

/*
 * Moves a Swing label that marks a splash text line, following mouse drags and arrow keys. It
 * converts between the label's top-left location and the line position at the text's baseline.
 * Pressing the mouse focuses the marker so the keys apply to it, and the focus state decides
 * whether the dashed frame is drawn.
 */
package com.melmedor.splash.position;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A marker for a text line on the splash image that can be dragged with the mouse or moved with
 * the cursor keys, by 10 pixels with CTRL. The line position is the start of the text's baseline,
 * as in the text line settings.
 */
public class DraggableLabel extends JLabel {
    private static final int LARGE_STEP = 10;
    private Point dragStart;

    public DraggableLabel(String text) {
        super(text);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // The grab point inside the label, kept in label coordinates.
                dragStart = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart != null) {
                    // Event points are relative to the label, which moves along with the mouse.
                    // For example, a label at x 50 grabbed at 5, with the mouse now at 12, moves
                    // to 57, so the grab point stays under the pointer.
                    setLocation(getX() + e.getX() - dragStart.x, getY() + e.getY() - dragStart.y);
                }
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Repaints so the focus frame is drawn or removed at once.
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int step = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? LARGE_STEP : 1;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT: setLocation(getX() - step, getY()); break;
                    case KeyEvent.VK_RIGHT: setLocation(getX() + step, getY()); break;
                    case KeyEvent.VK_UP: setLocation(getX(), getY() - step); break;
                    case KeyEvent.VK_DOWN: setLocation(getX(), getY() + step); break;
                    // Other keys return before consume, so they are left for other listeners.
                    default: return;
                }
                e.consume();
            }
        });
    }

    public void setLinePosition(int x, int y) {
        // The baseline lies the top inset plus the ascent below the label's top. With inset 0 and
        // ascent 11, line y 40 puts the label at y 29, and getLineY gives 40 back.
        setLocation(x, y - getBaselineOffset());
    }

    public int getLineX() {
        return getX();
    }

    public int getLineY() {
        return getY() + getBaselineOffset();
    }

    private int getBaselineOffset() {
        return getInsets().top + getFontMetrics(getFont()).getAscent();
    }

    /**
     * Draws a dashed frame while the marker has the focus.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isFocusOwner()) {
            Graphics2D g2 = (Graphics2D)g.create();
            // One pixel wide, with two pixels drawn and two left out; the copy from create keeps
            // this stroke off the caller's graphics.
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {2, 2}, 0));
            g2.setColor(getForeground());
            // Width and height less one keep the right and bottom edges inside the label.
            g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g2.dispose();
        }
    }
}

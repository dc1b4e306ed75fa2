package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.View;

/**
 * A read-only block of text that wraps to the width it is given. The text is an HTML fragment
 * ("&lt;tt&gt;", "&lt;p&gt;", links); line breaks in it start new lines. Links to web pages open in
 * the browser.
 * <p>
 * Components passed to the constructor are the controls the text describes: the text is shown
 * disabled while none of them is enabled.
 */
public class TextLabel extends JEditorPane {
    /**
     * Before the layout has given the label a width, its text is wrapped at this width.
     */
    private static final int WRAP_WIDTH = 400;

    private final Component[] linkedComponents;

    public TextLabel() {
        this("");
    }

    public TextLabel(String text, Component... linkedComponents) {
        super("text/html", "");
        this.linkedComponents = linkedComponents.clone();
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setBorder(null);
        addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                openInBrowser(e.getURL());
            }
        });
        setText(text);
        if (this.linkedComponents.length > 0) {
            PropertyChangeListener listener = e -> updateEnabled();
            for (Component component : this.linkedComponents) {
                component.addPropertyChangeListener("enabled", listener);
            }
            updateEnabled();
        }
    }

    @Override
    public void setText(String text) {
        super.setText(toHtml(text));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Color color = UIManager.getColor(enabled ? "Label.foreground" : "Label.disabledForeground");
        if (color != null) {
            setForeground(color);
        }
    }

    /**
     * The natural width of the text, but at most the current width (or the default wrap width
     * before the first layout), with the height the wrapped text needs at that width.
     */
    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet() || getUI() == null) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        View root = getUI().getRootView(this);
        float naturalWidth = root.getPreferredSpan(View.X_AXIS);
        int availableWidth = getWidth() - insets.left - insets.right;
        int width = availableWidth > 0 ? availableWidth : WRAP_WIDTH;
        width = (int) Math.ceil(Math.min(naturalWidth, width));
        root.setSize(width, Integer.MAX_VALUE);
        int height = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS));
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        int oldWidth = getWidth();
        super.setBounds(x, y, width, height);
        if (oldWidth != width) {
            // The wrapped height depends on the width, so the layout has to ask again.
            revalidate();
        }
    }

    private void updateEnabled() {
        boolean enabled = false;
        for (Component component : linkedComponents) {
            enabled |= component.isEnabled();
        }
        setEnabled(enabled);
    }

    private static String toHtml(String text) {
        if (text == null) {
            return "";
        }
        if (text.regionMatches(true, 0, "<html>", 0, 6)) {
            return text;
        }
        return "<html><body>" + text.replace("\n", "<br>") + "</body></html>";
    }

    private static void openInBrowser(URL url) {
        if (url == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return;
        }
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }
}

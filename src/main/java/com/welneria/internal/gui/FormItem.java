package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * One row of a form: a transparent holder for the component that shows the row's value. A form
 * lays out a FormItem per row.
 */
public class FormItem extends JPanel {
    private final Component content;

    public FormItem(Component content) {
        super(new BorderLayout());
        this.content = content;
        setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    public Component getContent() {
        return content;
    }
}

package com.welneria.internal.gui;

import javax.swing.JPanel;

/**
 * Base class for the application's own panels; subclasses set their layout and content.
 */
public abstract class BasePanel extends JPanel {
    protected BasePanel() {
    }
}

package com.welneria.internal.gui;

import javax.swing.AbstractAction;

/**
 * Base class of the application's actions. Subclasses put their name, icon, tool tip and
 * accelerator with putValue and implement actionPerformed.
 */
public abstract class BaseAction extends AbstractAction {
    protected BaseAction() {
    }
}

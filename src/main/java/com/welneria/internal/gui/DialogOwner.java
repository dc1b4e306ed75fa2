package com.welneria.internal.gui;

import java.awt.Window;

/**
 * Something dialogs can be opened from, such as a wizard page: it names the window they belong
 * to.
 */
public interface DialogOwner {
    Window getOwnerWindow();
}

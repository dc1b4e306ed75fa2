package com.install4j.api;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Swing helpers for code that shows its own windows.
 */
public final class UiUtil {
    private UiUtil() {
    }

    /**
     * The window to use as parent for a dialog: the active window, otherwise the first showing
     * frame, otherwise null.
     */
    public static Window getParentWindow() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return frame;
            }
        }
        return null;
    }
}

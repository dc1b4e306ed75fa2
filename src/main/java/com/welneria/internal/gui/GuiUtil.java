package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Small Swing helpers: event-thread calls, the window that new dialogs should belong to, the
 * menu shortcut modifier and colour conversion.
 */
public final class GuiUtil {
    /**
     * The top left corner; scrolling a component to it shows the start of its content.
     */
    public static final Rectangle ORIGIN_RECT = new Rectangle(0, 0, 1, 1);
    /**
     * The modifier for menu shortcuts: Command on macOS, Control elsewhere.
     */
    public static final int MENU_SHORTCUT_MASK = menuShortcutMask();

    private GuiUtil() {
    }

    private static int menuShortcutMask() {
        if (GraphicsEnvironment.isHeadless()) {
            return System.getProperty("os.name", "").toLowerCase().startsWith("mac") ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        }
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }

    /**
     * Runs the callable on the event dispatch thread and waits for its result. On the event
     * thread itself it runs directly. An exception thrown by the callable is rethrown, with
     * checked exceptions wrapped in a RuntimeException.
     */
    public static <T> T invokeOnEDT(Callable<T> callable) {
        if (EventQueue.isDispatchThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        try {
            EventQueue.invokeAndWait(task);
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException | ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * The window a new dialog should belong to: the active window of this application, else the
     * first showing frame, else Swing's shared hidden frame. Never null in a graphical
     * environment.
     */
    public static Window getCurrentParentWindow() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null && active.isShowing()) {
            return active;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return frame;
            }
        }
        return JOptionPane.getRootFrame();
    }

    /**
     * Reads a colour written by {@link #fromColor}, such as "#ff8000". Anything Color.decode
     * accepts is read as well; null or an empty value gives black.
     */
    public static Color toColor(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Color.BLACK;
        }
        return Color.decode(value.trim());
    }

    /**
     * Writes the colour as "#rrggbb"; the alpha value is dropped.
     */
    public static String fromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * A small button that opens a colour chooser when the caller wires it up.
     */
    public static JButton createColorButton() {
        JButton button = ButtonFactory.createBrowseButton();
        button.setToolTipText("Choose color");
        return button;
    }

    /**
     * Keeps a short label at its full width, so that a tight row cannot cut its text off.
     */
    public static JComponent wrapLabel(JComponent label) {
        label.setMinimumSize(label.getPreferredSize());
        return label;
    }
}

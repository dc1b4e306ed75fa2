package com.install4j.config.options;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds components in the licence and About windows and closes the message dialogs they show, so
 * no test leaves one open.
 */
public final class SwingDriver {
    private SwingDriver() {
    }

    /**
     * The first component below the container of the given type that matches.
     */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && matches.test(type.cast(component))) {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container) component, type, matches) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits for the next message dialog, closes it and gives its text.
     */
    public static CompletableFuture<String> closeNextMessage() {
        return CompletableFuture.supplyAsync(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class, p -> true) : null;
                    if (pane != null) {
                        SwingUtilities.invokeLater(window::dispose);
                        return String.valueOf(pane.getMessage());
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}

package com.install4j.config.options;

import com.install4j.gui.views.media.Pages;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes the message dialogs that the licence and About windows show, so no test leaves one open.
 */
public final class SwingDriver {
    private SwingDriver() {
    }

    /**
     * Waits for the next message dialog, closes it and gives its text.
     */
    public static CompletableFuture<String> closeNextMessage() {
        return CompletableFuture.supplyAsync(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? Pages.find(window, JOptionPane.class, p -> true) : null;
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

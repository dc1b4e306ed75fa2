/*
 * Builds a question dialog that holds a message label and a plain or password field, using the
 * values set through the chained setters, and returns the entered text or null. showForResult runs
 * the dialog on the event dispatch thread, either directly or through invokeAndWait, so the
 * calling thread waits. The dialog reappears with the typed text until the validator accepts it or
 * the user cancels.
 */
package com.install4j.gui.views.dialogs;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

/**
 * Asks the user for one value, hidden as a password if wanted. It may be shown from any thread;
 * the caller waits for the answer.
 */
public class PasswordDialog {
    private final Window owner;
    private String title = "";
    private String message = "";
    @Nullable
    private String initialValue;
    private boolean passwordField;
    @Nullable
    private Validator validator;

    public PasswordDialog(Window owner) {
        this.owner = owner;
    }

    public PasswordDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PasswordDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public PasswordDialog setInitialValue(@Nullable String initialValue) {
        this.initialValue = initialValue;
        return this;
    }

    public PasswordDialog setPasswordField(boolean passwordField) {
        this.passwordField = passwordField;
        return this;
    }

    /**
     * Checks the value when the user confirms it; the dialog stays open while it returns false.
     */
    public PasswordDialog setValidator(@Nullable Validator validator) {
        this.validator = validator;
        return this;
    }

    /**
     * The value the user entered, or null if the dialog was cancelled.
     */
    @Nullable
    public String showForResult() {
        if (SwingUtilities.isEventDispatchThread()) {
            return show();
        }
        AtomicReference<String> result = new AtomicReference<>();
        try {
            // invokeAndWait blocks until show has returned on the event dispatch thread.
            SwingUtilities.invokeAndWait(() -> result.set(show()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and treats the interruption as a cancel.
            Thread.currentThread().interrupt();
            return null;
        } catch (InvocationTargetException e) {
            // An exception thrown inside show is rethrown on the calling thread with its original
            // cause.
            throw new IllegalStateException(e.getCause());
        }
        return result.get();
    }

    private String show() {
        JTextComponent field = passwordField ? new JPasswordField(25) : new JTextField(25);
        if (initialValue != null) {
            field.setText(initialValue);
            // Selecting the initial text lets the first keystroke replace it.
            field.selectAll();
        }
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1", "[grow,fill]"));
        // The message is escaped so that it shows literally inside the HTML label, which also
        // wraps it at 300 pixels.
        panel.add(new JLabel("<html><body style='width: 300px'>" + escape(message) + "</body></html>"));
        panel.add(field);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(owner, title);
        dialog.addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                // Runs on every focus gain, including each reshow after a rejected value, so the
                // caret returns to the field.
                field.requestFocusInWindow();
            }
        });
        while (true) {
            // Reset before each show so that the OK from a rejected round is not read again.
            // Closing the window leaves no Integer value, which counts as a cancel.
            pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            dialog.setVisible(true);
            Object value = pane.getValue();
            if (!(value instanceof Integer) || (Integer) value != JOptionPane.OK_OPTION) {
                dialog.dispose();
                return null;
            }
            String text = field.getText();
            // When the validator refuses the value, the loop reopens the same dialog with the
            // typed text kept.
            if (validator == null || validator.isValid(text, dialog)) {
                dialog.dispose();
                return text;
            }
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped again;
        // for example, "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public interface Validator {
        /**
         * May show a message with dialog as its parent.
         */
        boolean isValid(String value, Component dialog);
    }
}

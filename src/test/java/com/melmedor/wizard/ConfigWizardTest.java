package com.melmedor.wizard;

import com.install4j.gui.views.media.Pages;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Java invocation step: Next without a main class shows the step's message and stays; Compile
 * opens the compile step; a new class-path entry starts without the fail-on-error tick.
 */
class ConfigWizardTest {

    private static Component find(Container root, Class<?> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void nextWithoutMainClassShowsTheStepsMessage() throws Exception {
        AtomicReference<ConfigWizard> wizard = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            wizard.set(new ConfigWizard());
            wizard.get().showStep(ConfigWizard.JAVA_ID);
        });
        try {
            AbstractButton next = (AbstractButton) find(wizard.get().getContentPane(), AbstractButton.class, "Next >");
            SwingUtilities.invokeLater(next::doClick);

            JOptionPane message = null;
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        message = (JOptionPane) find((JDialog) window, JOptionPane.class, null);
                        if (message != null) {
                            SwingUtilities.invokeAndWait(window::dispose);
                        }
                    }
                }
            }
            assertNotNull(message, "no message shown");
            assertEquals("Please enter the main class.", message.getMessage());
            AtomicReference<String> step = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> step.set(wizard.get().getCurrentStep()));
            assertEquals(ConfigWizard.JAVA_ID, step.get());
        } finally {
            SwingUtilities.invokeAndWait(() -> wizard.get().dispose());
        }
    }

    @Test
    void compileOnAMiddleStepOpensTheCompileStep() throws Exception {
        ConfigWizard wizard = Pages.onEdt(ConfigWizard::new);
        try {
            String step = Pages.onEdt(() -> {
                wizard.showStep(ConfigWizard.JAVA_ID);
                ((AbstractButton) find(wizard.getContentPane(), AbstractButton.class, "Compile")).doClick();
                return wizard.getCurrentStep();
            });
            assertEquals(ConfigWizard.COMPILE_ID, step);
        } finally {
            SwingUtilities.invokeAndWait(wizard::dispose);
        }
    }

    @Test
    void aSecondNewClassPathEntryStartsUnticked() throws Exception {
        ConfigWizard wizard = Pages.onEdt(ConfigWizard::new);
        try {
            AbstractButton add = Pages.onEdt(() -> {
                wizard.showStep(ConfigWizard.JAVA_ID);
                return (AbstractButton) find(wizard.getContentPane(), AbstractButton.class, "Add");
            });
            for (int i = 0; i < 2; i++) {
                SwingUtilities.invokeLater(add::doClick);
                Dialog dialog = Pages.dialog("Define Class Path Entry");
                JCheckBox failOnError = Pages.find(dialog, JCheckBox.class, box -> box.getText().startsWith("Fail if"));
                assertFalse(failOnError.isSelected(), "new entry " + (i + 1) + " is ticked");
                Pages.onEdt(() -> {
                    failOnError.setSelected(true);
                    Pages.showing(dialog, JTextField.class, 0).setText("app.jar");
                    ((AbstractButton) find(dialog, AbstractButton.class, "OK")).doClick();
                    return null;
                });
            }
        } finally {
            SwingUtilities.invokeAndWait(wizard::dispose);
        }
    }
}

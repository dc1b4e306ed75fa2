/*
 * Drives the config wizard dialog from the test thread while doing every Swing call on the event
 * thread, via invokeAndWait or Pages.onEdt. A click that opens a modal dialog is posted with
 * invokeLater so the test thread stays free to find that dialog, act in it and close it. find
 * searches a component tree depth-first for the first component of a type, optionally a button
 * with given text. Each test disposes the wizard in finally.
 */
package com.melmedor.wizard;

import com.install4j.gui.views.media.Pages;
import com.welneria.internal.gui.GuiUtil;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Java invocation step: Next without a main class shows the step's message and stays; Compile
 * opens the compile step; a new class-path entry starts without the fail-on-error tick; a colour
 * chosen for a splash text line is stored at once.
 */
class ConfigWizardTest {

    /**
     * The search is depth-first in component order, and each child is checked before its
     * descendants. It returns null when nothing matches.
     */
    private static Component find(Container root, Class<?> type, String text) {
        for (Component child : root.getComponents()) {
            // && binds tighter than ||. So a null text matches any component of the type, and
            // otherwise only a button whose text equals it exactly.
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
        // The wizard is built and shown on the event thread. The AtomicReference carries it out of
        // the lambda.
        SwingUtilities.invokeAndWait(() -> {
            wizard.set(new ConfigWizard());
            wizard.get().showStep(ConfigWizard.JAVA_ID);
        });
        try {
            AbstractButton next = (AbstractButton) find(wizard.get().getContentPane(), AbstractButton.class, "Next >");
            // The click opens a modal message. Using invokeAndWait would block the test until that
            // message closed, so the click is posted instead.
            SwingUtilities.invokeLater(next::doClick);

            JOptionPane message = null;
            // Polling stops once a message is found, or after 100 tries of 100 ms, about ten
            // seconds.
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        message = (JOptionPane) find((JDialog) window, JOptionPane.class, null);
                        if (message != null) {
                            // Disposing the modal message lets the posted click handler return.
                            SwingUtilities.invokeAndWait(window::dispose);
                        }
                    }
                }
            }
            assertNotNull(message, "no message shown");
            assertEquals("Please enter the main class.", message.getMessage());
            AtomicReference<String> step = new AtomicReference<>();
            // The current step is read on the event thread. It must still be the Java step,
            // proving Next did not advance.
            SwingUtilities.invokeAndWait(() -> step.set(wizard.get().getCurrentStep()));
            assertEquals(ConfigWizard.JAVA_ID, step.get());
        } finally {
            // Disposal runs even when an assertion fails, so no wizard window stays open for later
            // tests.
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
    void aChosenTextLineColourIsStoredAtOnce() throws Exception {
        ConfigWizard wizard = Pages.onEdt(ConfigWizard::new);
        try {
            AbstractButton colorButton = Pages.onEdt(() -> {
                wizard.showStep(ConfigWizard.TEXT_LINES_ID);
                int[] count = {0};
                // The counter only moves for buttons whose tooltip matches, because &&
                // short-circuits. count[0]++ == 1 is therefore true only for the second "Choose
                // color" button.
                return Pages.find(wizard.getContentPane(), JButton.class, b -> "Choose color".equals(b.getToolTipText()) && count[0]++ == 1);
            });
            // The colour chooser is modal, so the click is posted, as in the first test.
            SwingUtilities.invokeLater(colorButton::doClick);
            // The dialog is found by its title, which names the version line. This ties the second
            // button to that line.
            Dialog chooser = Pages.dialog("Choose color for the version line");
            Pages.onEdt(() -> {
                Pages.find(chooser, JColorChooser.class, c -> true).setColor(new Color(0x12, 0x34, 0x56));
                ((AbstractButton) find(chooser, AbstractButton.class, "OK")).doClick();
                return null;
            });
            // The value is read right after OK, with no other step or save in between. This is
            // what "stored at once" means.
            assertEquals(GuiUtil.fromColor(new Color(0x12, 0x34, 0x56)), Pages.onEdt(() -> wizard.getConfig().getVersionLine().getColorValue()));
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
            // Two rounds are needed. The first round ticks the box before OK, so the second round
            // would show a tick carried over into the next new entry.
            for (int i = 0; i < 2; i++) {
                SwingUtilities.invokeLater(add::doClick);
                Dialog dialog = Pages.dialog("Define Class Path Entry");
                // The check box is picked by the start of its label.
                JCheckBox failOnError = Pages.find(dialog, JCheckBox.class, box -> box.getText().startsWith("Fail if"));
                assertFalse(failOnError.isSelected(), "new entry " + (i + 1) + " is ticked");
                Pages.onEdt(() -> {
                    failOnError.setSelected(true);
                    // "app.jar" is typed into the dialog's first showing text field before OK is
                    // pressed.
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

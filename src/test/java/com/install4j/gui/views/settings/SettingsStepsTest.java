/*
 * Checks each general-settings step in the main window on a new project. Each test makes and shows
 * a fresh main window and gets its welcome view, then shows one step and edits that step's
 * components on the event thread. It then tries to move to another step: messageOnLeaving closes
 * any warning, returns its text, and asserts which step stays current. After a successful move,
 * the test reads the stored values from the project's installer settings. Each test ends by
 * disposing the window and clearing the ProjectConfig instance.
 */
package com.install4j.gui.views.settings;

import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.jdk.JreBundlesView;
import com.install4j.gui.views.media.Pages;
import com.melmedor.wizard.fields.VersionTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each general-settings screen's own check, in the main window on a new project: a step whose
 * check fails shows its message and cannot be left; once fixed, leaving it stores its values.
 */
class SettingsStepsTest {
    /**
     * Replaced before each test, so no test sees another test's window or project.
     */
    private Project frame;
    private WelcomeView view;

    @BeforeEach
    void newProject() throws Exception {
        onEdt(() -> {
            frame = new Project();
            frame.setVisible(true);
            frame.openProject(null);
            view = frame.getRootViewPanel().getView(WelcomeView.class);
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        onEdt(() -> {
            frame.dispose();
            // Clears the static ProjectConfig instance together with the window, so the next
            // test's new project is the only one set.
            ProjectConfig.setInstance(null);
        });
    }

    @Test
    void javaVersionWantsAMinimumNotAboveTheMaximum() throws Exception {
        SettingsStepView step = show(JavaVersionStep.class);
        // The test takes the first field in layout order as the minimum and the second as the
        // maximum.
        List<VersionTextField> fields = find(step, VersionTextField.class, f -> true);
        onEdt(() -> {
            fields.get(0).setText("11");
            fields.get(1).setText("1.8");
        });
        // A minimum of 11 above a maximum of 1.8 is refused.
        assertEquals("The minimum version must be lower than the maximum version.", messageOnLeaving(step));
        // The empty minimum is reported even while the maximum is still 1.8.
        onEdt(() -> fields.get(0).setText(""));
        assertEquals("Please enter the minimum Java version", messageOnLeaving(step));
        // a maximum with less detail bounds only at its detail
        onEdt(() -> {
            fields.get(0).setText("11.0.1");
            fields.get(1).setText("11");
        });
        assertNull(messageOnLeaving(step));
        // The values are stored only because leaving the step succeeded.
        assertEquals("11.0.1", settings().getJavaMinVersion(false));
        assertEquals("11", settings().getJavaMaxVersion(false));
    }

    @Test
    void languageDialogOptionsNeedAnAdditionalLanguage() throws Exception {
        SettingsStepView step = show(LanguagesStep.class);
        JCheckBox skip = find(step, JCheckBox.class, b -> b.getText().startsWith("Skip language selection")).get(0);
        JCheckBox inPrincipal = find(step, JCheckBox.class, b -> b.getText().startsWith("Language selection always")).get(0);
        // Both language dialog options stay disabled until an additional language is chosen.
        assertFalse(Pages.onEdt(skip::isEnabled));
        assertFalse(Pages.onEdt(inPrincipal::isEnabled));
        onEdt(() -> find(step, JCheckBox.class, b -> b.getText().equals("French")).get(0).doClick());
        assertTrue(Pages.onEdt(skip::isEnabled));
        assertTrue(Pages.onEdt(inPrincipal::isEnabled));
        onEdt(skip::doClick);
        // Skipping the selection disables the option that depends on the selection being shown.
        assertFalse(Pages.onEdt(inPrincipal::isEnabled));
        assertNull(messageOnLeaving(step));
        // French is stored by its id, and the change marks the project as modified.
        assertEquals(List.of("fr"), settings().getAdditionalLanguageIds());
        assertTrue(settings().isSkipLanguageSelection());
        assertTrue(Pages.onEdt(() -> frame.getProject().isModified()));
    }

    @Test
    void mediaFileOptionsWantADirectoryAndAPattern() throws Exception {
        SettingsStepView step = show(MediaFileOptionsStep.class);
        // The fields are found by their component names, which the step exposes as constants.
        JTextField directory = named(step, MediaFileOptionsStep.MEDIA_DIR_FIELD_NAME, JTextField.class);
        JTextField pattern = named(step, MediaFileOptionsStep.MEDIA_FILE_PATTERN_FIELD_NAME, JTextField.class);
        // A blank directory counts as missing.
        onEdt(() -> directory.setText(" "));
        assertEquals("Please choose the media directory first.", messageOnLeaving(step));
        onEdt(() -> {
            directory.setText("out/media");
            pattern.setText("");
        });
        assertEquals("Please enter the media file name pattern first.", messageOnLeaving(step));
        onEdt(() -> pattern.setText("${compiler:sys.shortName}"));
        assertNull(messageOnLeaving(step));
        assertEquals("out/media", settings().getMediaDir(false));
    }

    @Test
    void compilerVariableNamesAreUniqueAndNotSystemNames() throws Exception {
        SettingsStepView step = show(CompilerVariablesView.class);
        JTable table = find(step, JTable.class, t -> true).get(0);
        onEdt(() -> {
            // Two rows are added; the first keeps the name "variable", as the final list shows.
            // Stopping the open cell edit commits it before the names are set directly.
            JButton add = find(step, JButton.class, b -> b.getText().equals("Add")).get(0);
            add.doClick();
            add.doClick();
            table.getCellEditor().stopCellEditing();
        });
        // Renaming the second row shows a modal warning from inside setValueAt, so it goes through
        // messageOf.
        assertEquals("Names starting with \"sys.\" are reserved for system variables.", messageOf(() -> table.setValueAt("sys.x", 1, 0)));
        // The name of the first row is refused for the second row.
        assertEquals("A variable named \"variable\" already exists.", messageOf(() -> table.setValueAt("variable", 1, 0)));
        onEdt(() -> table.setValueAt("myVar", 1, 0));
        assertNull(messageOnLeaving(step));
        assertEquals(List.of("variable", "myVar"), Pages.onEdt(() -> frame.getProject().getCompilerVariables().getVariables().stream().map(v -> v.getName()).toList()));
    }

    @Test
    void codeSigningWantsTheKeyOfEachSignedPlatform() throws Exception {
        SettingsStepView step = show(CodeSigningView.class);
        // Ticking macOS signing makes its PKCS12 file required.
        onEdt(() -> named(step, CodeSigningView.SIGN_MACOS, JCheckBox.class).doClick());
        assertEquals("Please choose the macOS PKCS12 file first.", messageOnLeaving(step));
        onEdt(() -> {
            named(step, CodeSigningView.MACOS_PKCS12, JTextField.class).setText("certs/mac.p12");
            named(step, CodeSigningView.SIGN_WINDOWS, JCheckBox.class).doClick();
            // Windows signing with the PKCS #11 option requires a library; clearing the Windows
            // box below drops that requirement.
            find(step, AbstractButton.class, b -> "Hardware security module with PKCS #11 library".equals(b.getText())).get(0).doClick();
        });
        assertEquals("Please choose a PKCS #11 library first.", messageOnLeaving(step));
        onEdt(() -> named(step, CodeSigningView.SIGN_WINDOWS, JCheckBox.class).doClick());
        assertNull(messageOnLeaving(step));
        assertTrue(settings().getCodeSigningConfig().isMacEnabled());
        assertEquals("certs/mac.p12", settings().getCodeSigningConfig().getMacPkcs12File(false));
    }

    @Test
    void jreBundlesWantAReleaseWithoutAMinimumJavaVersion() throws Exception {
        SettingsStepView step = show(JreBundlesView.class);
        // With an empty minimum Java version, the step has no JDK release and refuses to be left.
        // The message continues past its first sentence, so only the start is compared.
        onEdt(() -> settings().setJavaMinVersion(""));
        String message = messageOnLeaving(step);
        // The message is passed as the failure text, so an unexpected one is shown.
        assertTrue(message != null && message.startsWith("No JDK release has been specified."), message);
        onEdt(() -> settings().setJavaMinVersion("1.8"));
        assertNull(messageOnLeaving(step));
    }

    private InstallerSettings settings() {
        return frame.getProject().getInstallerSettings();
    }

    private SettingsStepView show(Class<? extends SettingsStepView> stepClass) throws Exception {
        // Finds the first step of that class, failing the test when the view has none; showStep
        // must then report success.
        SettingsStepView step = view.getSteps().stream().filter(stepClass::isInstance).findFirst().orElseThrow();
        assertTrue(Pages.onEdt(() -> view.showStep(step)));
        return step;
    }

    /**
     * Tries to go from the step to another one; returns the message shown, or null if the step
     * was left. A step that shows a message stays the current one.
     */
    private String messageOnLeaving(SettingsStepView step) throws Exception {
        // Picks a step that is never the same one: step 1 when the step is first, otherwise step
        // 0.
        SettingsStepView other = view.getSteps().get(view.getSteps().get(0) == step ? 1 : 0);
        String message = messageOf(() -> view.showStep(other));
        assertSame(message == null ? other : step, Pages.onEdt(view::getCurrentStep));
        if (message == null) {
            // Goes back, so the next edits and checks work on the same step again.
            onEdt(() -> view.showStep(step));
        }
        return message;
    }

    /**
     * Runs the action on the event thread; returns the message of the dialog it shows, which is
     * then closed, or null if it shows none.
     */
    private static String messageOf(Runnable action) throws Exception {
        // Runs the action on the event thread without blocking this thread, so a modal dialog the
        // action opens can be found and closed from here.
        CompletableFuture<Void> done = CompletableFuture.runAsync(action, SwingUtilities::invokeLater);
        String message = null;
        // Polls every 50 ms until a message is caught or the action ends; the 10-second limit
        // applies only to the final wait.
        while (message == null && !done.isDone()) {
            Thread.sleep(50);
            message = Pages.onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        for (JOptionPane pane : find((JDialog) window, JOptionPane.class, p -> true)) {
                            // Setting the value closes the option pane's dialog, which lets the
                            // blocked action return.
                            pane.setValue(JOptionPane.OK_OPTION);
                            return String.valueOf(pane.getMessage());
                        }
                    }
                }
                return null;
            });
        }
        // Surfaces the action's own failure and ends the test if the action has not finished 10
        // seconds after the loop.
        done.get(10, TimeUnit.SECONDS);
        return message;
    }

    private static <T extends Component> T named(Container container, String name, Class<T> type) {
        // Takes the first match; throws when no component has the name.
        return find(container, type, c -> name.equals(c.getName())).get(0);
    }

    /**
     * Unlike Pages.find, collects every match depth-first in component order, including matches
     * nested inside a matching container.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type, filter));
            }
        }
        return found;
    }

    /**
     * Adapts a Runnable to Pages.onEdt, so an exception the runnable throws on the event thread is
     * rethrown here.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        Pages.onEdt(() -> {
            runnable.run();
            return null;
        });
    }
}

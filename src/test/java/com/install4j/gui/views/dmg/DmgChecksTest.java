/*
 * Checks the validation messages of the DMG and single-bundle media pages and of the DMG entry
 * dialog. All tests share one project created once for the class, and every window is disposed
 * after all tests. Pages.page builds a page for a media element after adjusting the media through
 * the callback, and Pages.reload applies a further change to the same page. Pages.check runs a
 * validation and gives the message it produced, or null when it passes. The entry dialog is opened
 * from a queued task, and its outcome is read back through an AtomicReference once it closes.
 */
package com.install4j.gui.views.dmg;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.SingleBundleLauncherConfig;
import com.install4j.config.media.dmg.DmgFileEntry;
import com.install4j.config.media.dmg.DmgSymlinkEntry;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.media.Pages;
import com.install4j.gui.views.media.macos.DmgPanel;
import com.install4j.gui.views.media.macos.SingleBundlePanel;
import com.melmedor.config.ConfigBean;
import com.melmedor.launcher.ExecutableType;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks of the DMG page and of its entry dialog: a disk image needs a volume name, an
 * entry needs its file or link target and its name in the image.
 */
class DmgChecksTest {
    /**
     * Static, so the one project serves every test; launchers added by one test stay in it for the
     * tests that run after.
     */
    private static DistributionView view;

    @BeforeAll
    static void openProject() throws Exception {
        view = Pages.newProject();
    }

    @AfterAll
    static void close() throws Exception {
        Pages.disposeWindows();
    }

    @Test
    void aDiskImageNeedsAVolumeNameATarArchiveNone() throws Exception {
        // An empty volume name on a folder media is refused.
        DmgPanel page = Pages.page(view, MacFolderMedia.ELEMENT, media -> ((MacMediaFileConfig) media).setVolumeName(""), DmgPanel::new);
        assertEquals("Please enter the volume name.", Pages.check(page::validateInput));

        // A folder archive in TGZ format accepts an empty volume name.
        DmgPanel archivePage = Pages.page(view, MacFolderArchiveMedia.ELEMENT, media -> {
            ((MacFolderArchiveMedia) media).setArchiveFormat(MacArchiveFormat.TGZ);
            ((MacMediaFileConfig) media).setVolumeName("");
        }, DmgPanel::new);
        assertNull(Pages.check(archivePage::validateInput));

        // Switching the same media to DMG makes the volume name required again.
        Pages.reload(archivePage, media -> ((MacFolderArchiveMedia) media).setArchiveFormat(MacArchiveFormat.DMG));
        assertEquals("Please enter the volume name.", Pages.check(archivePage::validateInput));
    }

    @Test
    void aSingleBundleNeedsItsNameAndAGuiLauncher() throws Exception {
        SingleBundlePanel page = Pages.page(view, MacBundleArchiveMedia.ELEMENT, media -> ((SingleBundleLauncherConfig) media).setBundleName(""), SingleBundlePanel::new);
        assertEquals("Please enter the bundle name.", Pages.check(page::validateInput));
        Pages.reload(page, media -> ((SingleBundleLauncherConfig) media).setBundleName("Hello World"));
        // With the name set, the next message asks for the GUI launcher while the project has no
        // launchers.
        assertEquals("Please choose the GUI launcher of the bundle.", Pages.check(page::validateInput));

        // Adds one console and one GUI launcher, with ids CONSOLE and GUI, so the page has a
        // choice and must settle on the GUI one.
        for (ExecutableType type : List.of(ExecutableType.CONSOLE, ExecutableType.GUI)) {
            LauncherConfig launcher = new LauncherConfig(view.getProject());
            launcher.setId(type.name());
            launcher.getMelmeDorConfig().getExecutable().setType(type);
            view.getProject().getLaunchersConfig().getItems().add(launcher);
        }
        // An empty change only reloads the page, so it picks up the new launchers.
        Pages.reload(page, media -> {
        });
        assertNull(Pages.check(page::validateInput));
        // saveSettings writes the page's choice back to the media, and the wizard's media is
        // checked below.
        Pages.onEdt(() -> {
            page.saveSettings();
            return null;
        });
        assertEquals("GUI", ((SingleBundleLauncherConfig) page.getWizard().getMedia()).getLauncherId());
    }

    @Test
    void entriesNeedTheirSourceAndTheirNameInTheImage() throws Exception {
        DmgPanel page = Pages.page(view, MacFolderMedia.ELEMENT, media -> {
        }, DmgPanel::new);
        // One dialog instance is reused for both the file entry and the symlink entry.
        DmgEntryDialog dialog = Pages.onEdt(() -> new DmgEntryDialog(page));

        DmgFileEntry file = Pages.onEdt(() -> new DmgFileEntry(view.getProject()));
        // edited stays null until editEntry returns, which happens only when the dialog closes.
        AtomicReference<Boolean> edited = edit(dialog, file);
        // With both fields empty, the file is reported first.
        assertEquals("Please enter a file.", Pages.check(() -> pressOk(dialog)));
        // Field 0 takes the source, and field 1 the name inside the image.
        type(dialog, 0, "/tmp/background.png");
        assertEquals("Please enter a file name for the location in the DMG.", Pages.check(() -> pressOk(dialog)));
        type(dialog, 1, ".background/image.png");
        assertNull(Pages.check(() -> pressOk(dialog)));
        waitFor(edited);
        assertEquals(List.of("/tmp/background.png", ".background/image.png"), List.of(file.getLocation(false), file.getNameInDmg(false)));

        DmgSymlinkEntry link = Pages.onEdt(() -> new DmgSymlinkEntry(view.getProject()));
        edited = edit(dialog, link);
        // For a symlink entry, the first message asks for the target location.
        assertEquals("Please enter a file name for the target location of the symlink.", Pages.check(() -> pressOk(dialog)));
        type(dialog, 0, "/Applications");
        // A name made of a quoted space is accepted and stored as typed, quotes included.
        type(dialog, 1, "\" \"");
        assertNull(Pages.check(() -> pressOk(dialog)));
        waitFor(edited);
        assertEquals(List.of("/Applications", "\" \""), List.of(link.getPath(false), link.getNameInDmg(false)));
    }

    /**
     * Opens the modal dialog on the entry, as the entry list's Edit does; the result arrives when
     * it closes.
     */
    private static AtomicReference<Boolean> edit(DmgEntryDialog dialog, ConfigBean entry) throws InterruptedException {
        AtomicReference<Boolean> edited = new AtomicReference<>();
        // invokeLater, because editEntry on the modal dialog returns only when it closes; awaiting
        // it here would block the test thread.
        SwingUtilities.invokeLater(() -> edited.set(dialog.editEntry(entry)));
        Pages.dialog("DMG Entry");
        return edited;
    }

    /**
     * OK runs the check of the entry's panel; the dialog closes when it passes.
     */
    private static boolean pressOk(Dialog dialog) {
        // OK is clicked on the calling thread, which Pages.check supplies through the lambda.
        Pages.find(dialog, JButton.class, button -> "OK".equals(button.getText())).doClick();
        return !dialog.isVisible();
    }

    private static void type(Dialog dialog, int index, String text) throws Exception {
        Pages.onEdt(() -> {
            Pages.showing(dialog, JTextField.class, index).setText(text);
            return null;
        });
    }

    private static void waitFor(AtomicReference<Boolean> edited) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, for editEntry to return, then
        // requires its result to be true.
        for (int i = 0; i < 100 && edited.get() == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(edited.get());
    }
}

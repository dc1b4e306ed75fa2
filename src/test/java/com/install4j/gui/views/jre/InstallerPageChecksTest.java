/*
 * Opens one new project for all tests and checks the validation messages of four media wizard
 * pages for a Unix installer media. Each test builds a page with Pages.page from a change to the
 * media and a page factory. It then applies further changes with Pages.reload and compares the
 * result of Pages.check on validateInput, where null means the page passes. The windows are
 * disposed once, after all tests.
 */
package com.install4j.gui.views.jre;

import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.jre.JreBundleType;
import com.install4j.config.media.DataFileType;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.media.Pages;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks of the installer pages of the media wizard, run on the pages as the wizard runs
 * them: loaded from the media file, then checked.
 */
class InstallerPageChecksTest {
    /**
     * Created once in openProject and shared by every test.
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
    void installerOptionsNeedTheDirectoryAndACheckedCustomBase() throws Exception {
        // A blank install directory counts as missing; the page class is created as an empty
        // anonymous subclass.
        AbstractBaseDirectoryPanel page = Pages.page(view, UnixInstallerMedia.ELEMENT, media -> media.setInstallDir(" "), wizard -> new AbstractBaseDirectoryPanel(wizard) {
        });
        assertEquals("Please enter the installation directory.", Pages.check(page::validateInput));

        Pages.reload(page, media -> media.setInstallDir("myapp"));
        // With the directory set and the custom base still unchecked, no base directory is asked
        // for.
        assertNull(Pages.check(page::validateInput), "an unchecked custom base needs no directory");
        Pages.onEdt(() -> {
            // Checks the custom base box through the GUI on the event thread, as a user would.
            Pages.find(page, JCheckBox.class, box -> box.getText().startsWith("Custom base")).doClick();
            return null;
        });
        assertEquals("Please enter the custom base directory.", Pages.check(page::validateInput));

        Pages.reload(page, media -> ((InstallerMedia) media).setCustomBaseDir("/srv/apps"));
        assertNull(Pages.check(page::validateInput));
    }

    @Test
    void downloadedDataFilesNeedAnHttpUrl() throws Exception {
        DataFilesPanel page = Pages.page(view, UnixInstallerMedia.ELEMENT, media -> {
            ((InstallerMedia) media).setDataFileType(DataFileType.DOWNLOADABLE);
            ((InstallerMedia) media).setDownloadUrl(" ");
        }, DataFilesPanel::new);
        assertEquals("Please enter the HTTP download URL.", Pages.check(page::validateInput));

        // An ftp URL is rejected, because only HTTP and HTTPS pass.
        Pages.reload(page, media -> ((InstallerMedia) media).setDownloadUrl("ftp://example.com/data/"));
        assertEquals("The download URL must be an HTTP or HTTPS URL.", Pages.check(page::validateInput));

        // A URL that starts with a compiler variable passes without the scheme check.
        Pages.reload(page, media -> ((InstallerMedia) media).setDownloadUrl("${compiler:dataUrl}/files"));
        assertNull(Pages.check(page::validateInput), "a URL with variables is checked when it is built");

        Pages.reload(page, media -> ((InstallerMedia) media).setDownloadUrl("https://example.com/data/"));
        assertNull(Pages.check(page::validateInput));

        // External data files with an empty URL pass.
        Pages.reload(page, media -> {
            ((InstallerMedia) media).setDataFileType(DataFileType.EXTERNAL);
            ((InstallerMedia) media).setDownloadUrl("");
        });
        assertNull(Pages.check(page::validateInput), "files that are not downloaded need no URL");
    }

    @Test
    void aPreCreatedJreMustBeChosenOrNamed() throws Exception {
        // The source is pre-created with nothing chosen yet; the page is made for linux.
        BundledJreStep page = Pages.page(view, UnixInstallerMedia.ELEMENT, media -> media.getJreBundleConfig().setSource(JreBundleSource.PRE_CREATED),
                wizard -> new BundledJreStep(wizard, "linux"));
        assertEquals("Please choose a JRE.", Pages.check(page::validateInput));

        // Naming the bundle by hand asks for a file name instead of a choice.
        Pages.reload(page, media -> media.getJreBundleConfig().setManualJreBundle(true));
        assertEquals("Please enter the name of a JRE bundle file.", Pages.check(page::validateInput));

        Pages.reload(page, media -> media.getJreBundleConfig().setJreBundleName("jres/linux-amd64-17.tar.gz"));
        assertNull(Pages.check(page::validateInput));

        // Switching the source to generated passes.
        Pages.reload(page, media -> media.getJreBundleConfig().setSource(JreBundleSource.GENERATED));
        assertNull(Pages.check(page::validateInput), "a generated JRE needs no bundle file");
    }

    @Test
    void aDownloadedJreBundleNeedsItsUrlOnlyWhenAJreIsBundled() throws Exception {
        // The setup only sets a dynamic bundle type and an empty URL; the page starts skipped and
        // passes.
        JreBundleInstallStep page = Pages.page(view, UnixInstallerMedia.ELEMENT, media -> {
            JreBundleConfig bundle = media.getJreBundleConfig();
            bundle.setBundleType(JreBundleType.DYNAMIC);
            bundle.setDownloadUrl("");
        }, JreBundleInstallStep::new);
        assertTrue(page.isSkipped(), "without a bundled JRE the wizard skips the page");
        assertNull(Pages.check(page::validateInput));

        // A pre-created source brings the page in, and the empty URL is then reported.
        Pages.reload(page, media -> media.getJreBundleConfig().setSource(JreBundleSource.PRE_CREATED));
        assertFalse(page.isSkipped());
        assertEquals("Please fill in the required field.", Pages.check(page::validateInput));

        // With a static bundle, the empty URL passes.
        Pages.reload(page, media -> media.getJreBundleConfig().setBundleType(JreBundleType.STATIC));
        assertNull(Pages.check(page::validateInput), "a static bundle is not downloaded");
    }
}

/*
 * Tests the order of the RPM and Debian package page checks. Each test builds a page on a fresh
 * media file through Pages, then changes the media file and reloads the page between checks, so
 * each check sees one more field fixed. Both tests share one Distribution view, opened before them
 * and disposed after. Pages.check returns the warning a failing validateInput shows, or null when
 * it passes.
 */
package com.install4j.gui.views.linux;

import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.RpmMedia;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.media.Pages;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The checks of the Linux package pages, run on the pages as the media wizard runs them: the
 * page's own fields first, then the installation directory of the common package step.
 */
class PackagePageChecksTest {
    /**
     * Static because JUnit runs the BeforeAll and AfterAll methods on the class, not on an
     * instance.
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
    void rpmNeedsSystemArchitectureAndDirectoryInThatOrder() throws Exception {
        // All three fields start out missing, so the messages show the check order: system, then
        // architecture, then directory. The blank operating system " " counts as missing here.
        RpmPackagePanel page = Pages.page(view, RpmMedia.ELEMENT, media -> {
            RpmMedia rpm = (RpmMedia) media;
            rpm.setInstallDir("");
            rpm.setOperatingSystem(" ");
            rpm.setArchitecture("");
        }, RpmPackagePanel::new);
        assertEquals("Please enter the operating system.", Pages.check(page::validateInput));

        // Only the system is fixed; the architecture and directory stay empty, so the architecture
        // is reported next.
        Pages.reload(page, media -> ((RpmMedia) media).setOperatingSystem("linux"));
        assertEquals("Please enter the architecture.", Pages.check(page::validateInput));

        Pages.reload(page, media -> ((RpmMedia) media).setArchitecture("x86_64"));
        assertEquals("Please enter the installation directory.", Pages.check(page::validateInput));

        Pages.reload(page, media -> media.setInstallDir("/opt/myapp"));
        assertNull(Pages.check(page::validateInput));
    }

    @Test
    void debNeedsAnArchitectureOnlyWhenItIsSet() throws Exception {
        // The directory is valid from the start, so the architecture is the only field that can
        // fail.
        DebPackagePanel page = Pages.page(view, DebianMedia.ELEMENT, media -> {
            media.setInstallDir("/opt/myapp");
            ((DebianMedia) media).setArchitectureSet(true);
            ((DebianMedia) media).setArchitecture("");
        }, DebPackagePanel::new);
        assertEquals("Please enter the architecture.", Pages.check(page::validateInput));

        // With the flag cleared, the same empty architecture passes.
        Pages.reload(page, media -> ((DebianMedia) media).setArchitectureSet(false));
        assertNull(Pages.check(page::validateInput));

        // A blank directory fails like an empty one.
        Pages.reload(page, media -> media.setInstallDir(" "));
        assertEquals("Please enter the installation directory.", Pages.check(page::validateInput));
    }
}

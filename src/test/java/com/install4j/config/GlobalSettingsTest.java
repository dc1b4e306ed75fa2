/*
 * Points the settings directory at a temporary one before each test and back at the default after
 * it. GlobalSettings.load reads settings.xml into the instance returned by getInstance, and save
 * writes that instance back. The tests check the round trip of values, including sections for
 * other products, and recovery from a damaged file.
 */
package com.install4j.config;

import com.install4j.Install4JApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The per-user settings as the IDE keeps them: read when it starts, written when it saves them.
 */
class GlobalSettingsTest {
    @TempDir
    File dir;
    private File file;

    @BeforeEach
    void useTemporaryDirectory() {
        Install4JApplication.setUpSettingsDirectory(dir);
        file = new File(dir, "settings.xml");
    }

    @AfterEach
    void backToTheUsersSettings() throws Exception {
        Install4JApplication.setUpSettingsDirectory(null);
        // Reloading after the reset keeps the static instance from carrying temporary values into
        // later tests.
        GlobalSettings.load();
    }

    @Test
    void savedValuesAreReadBackAndOtherProductsSectionsKept() throws Exception {
        Files.writeString(file.toPath(), "<settings><otherProduct product=\"other\" value=\"1\"/>"
                + "<install4JCommon version=\"7.0\" browserCommand=\"firefox\" fontSize=\"14\"/></settings>");
        GlobalSettings.load();
        GlobalSettings settings = GlobalSettings.getInstance();
        assertEquals("7.0", settings.getLoadedVersion());
        assertEquals("firefox", settings.getBrowserCommand());
        settings.setBrowserCommand("chromium");
        settings.save();

        GlobalSettings.load();
        assertEquals("chromium", GlobalSettings.getInstance().getBrowserCommand());
        assertEquals(14, GlobalSettings.getInstance().getFontSize());
        // After a save, the stored version is the running one rather than the 7.0 read earlier;
        // fontSize survives although it was never set, and the otherProduct element is written
        // back unchanged.
        assertEquals(Install4JApplication.VERSION, GlobalSettings.getInstance().getLoadedVersion());
        assertTrue(Files.readString(file.toPath()).contains("<otherProduct product=\"other\" value=\"1\""));
    }

    @Test
    void damagedFileIsMovedAsideAndDefaultsApply() throws Exception {
        Files.writeString(file.toPath(), "<settings><install4JCommon browserCommand=\"firefox\"");
        GlobalSettings.load();
        // The unparsable file yields defaults, here an empty browser command, and is kept as
        // settings.xml.bak, so a later save can write a fresh settings.xml.
        assertEquals("", GlobalSettings.getInstance().getBrowserCommand());
        assertTrue(new File(dir, "settings.xml.bak").isFile());
        GlobalSettings.getInstance().save();
        assertTrue(file.isFile());
    }
}

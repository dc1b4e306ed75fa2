/*
 * Tests the installer's licence page over a temporary settings folder. The test points the
 * application's settings directory at the folder, loads global settings, builds the wrapper there,
 * selects the serial key option and types a serial. Validation must fail and show the
 * invalid-licence message, which SwingDriver closes. The folder's settings.xml must keep no
 * licence and no part of the serial. Afterwards the properties are cleared and the default
 * settings directory is restored and reloaded.
 */
package com.install4j.installer;

import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;
import com.install4j.config.options.SwingDriver;
import com.install4j.gui.views.media.Pages;
import com.welneria.internal.license.License;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence page of the program's own installer, over the settings folder it is given.
 */
class LicenseInfoPaneWrapperTest {
    /**
     * JUnit gives each test a new folder.
     */
    @TempDir
    File dir;

    @AfterEach
    void backToTheUsersSettings() throws Exception {
        System.clearProperty("ejt.autoEvalShow");
        System.clearProperty("install4j.installer");
        // A null directory goes back to the default settings directory; reloading then drops the
        // folder's values.
        Install4JApplication.setUpSettingsDirectory(null);
        GlobalSettings.load();
    }

    @Test
    void invalidSerialIsRefusedAndNotSavedAsLicensed() throws Exception {
        // as in the installer, the settings are first read from the folder the wrapper is given
        Install4JApplication.setUpSettingsDirectory(dir);
        GlobalSettings.load();
        LicenseInfoPaneWrapper wrapper = new LicenseInfoPaneWrapper(dir);
        SwingUtilities.invokeAndWait(() -> {
            Pages.find(wrapper.getLicenseInfoPane(), JRadioButton.class, b -> b.getText().startsWith("Serial key")).doClick();
            // The first enabled text field after choosing the serial key option is taken as the
            // serial field.
            Pages.find(wrapper.getLicenseInfoPane(), JTextField.class, JTextField::isEnabled).setText("M8-1234-0-0123456789abcdef01");
        });
        // Registered before validate, which runs on this thread, so the message validate shows is
        // caught and closed.
        CompletableFuture<String> message = SwingDriver.closeNextMessage();
        assertFalse(wrapper.validate());
        // Waits up to 20 seconds for the closed message.
        assertTrue(message.get(20, TimeUnit.SECONDS).startsWith(License.getStatusMessage(License.INVALID)));
        // Reads what the settings folder holds after the refused serial.
        String saved = Files.readString(new File(dir, "settings.xml").toPath());
        assertTrue(saved.contains("<license mode=\"NONE\""), saved);
        assertFalse(saved.contains("0123456789abcdef01"), saved);
    }
}

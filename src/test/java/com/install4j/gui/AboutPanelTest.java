/*
 * Opens the About panel with a temporary settings directory and a browser command that appends
 * each address it receives to opened.txt, one per line. It reads the version label and clicks the
 * copy button while SwingDriver closes the confirmation message. It then compares the system
 * clipboard with the label, clicks the two link buttons, and checks that the addresses arrive in
 * click order. After each test the panel is disposed, if one was created, and the user's settings
 * directory is restored.
 */
package com.install4j.gui;

import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;
import com.install4j.config.options.SwingDriver;
import com.install4j.gui.views.media.Pages;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The About dialog: version and edition, the copy button and the two links, opened with the
 * browser command of the settings (a script that writes down the address).
 */
class AboutPanelTest {
    @TempDir
    File dir;
    /**
     * Kept in a field so the after-each step can dispose it even when an assertion fails midway.
     */
    private AboutPanel about;

    @AfterEach
    void closeAndRestore() throws Exception {
        if (about != null) {
            SwingUtilities.invokeAndWait(about::dispose);
        }
        Install4JApplication.setUpSettingsDirectory(null);
        GlobalSettings.load();
    }

    @Test
    void showsVersionCopiesItAndOpensCompanyAndWebsitePages() throws Exception {
        Install4JApplication.setUpSettingsDirectory(dir);
        GlobalSettings.load();
        Install4JApplication.getInstance().initialize();
        File opened = new File(dir, "opened.txt");
        File browser = new File(dir, "browser.sh");
        // >> appends, unlike the overwriting script in LicenseTest, because two addresses are
        // recorded.
        Files.writeString(browser.toPath(), "echo \"$1\" >> " + opened.getAbsolutePath() + "\n");
        GlobalSettings.getInstance().setBrowserCommand("sh " + browser.getAbsolutePath());

        about = new AboutPanel(() -> null);
        SwingUtilities.invokeLater(() -> about.setVisible(true));
        // Polls up to 100 times at 100 ms, about ten seconds, for the panel to show.
        for (int i = 0; i < 100 && !about.isShowing(); i++) {
            Thread.sleep(100);
        }
        // String.valueOf turns a label's null text into a string, so startsWith cannot throw on
        // it.
        JLabel version = Pages.find(about, JLabel.class, l -> String.valueOf(l.getText()).startsWith("install4j "));
        assertNotNull(version);
        assertEquals("install4j Windows Edition " + Install4JApplication.VERSION + " (build " + Install4JApplication.BUILD_NUMBER + ")", version.getText());

        // Started before the click because the copy action reports itself in a message dialog.
        CompletableFuture<String> message = SwingDriver.closeNextMessage();
        SwingUtilities.invokeAndWait(() -> button("[copy]").doClick());
        assertTrue(message.get(20, TimeUnit.SECONDS).contains("copied to the clipboard"));
        assertEquals(version.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // Each link is awaited before the next is clicked, so the company address is the first
        // line and the website the second.
        openAndWait(button("Example Software Corp."), opened, 1);
        openAndWait(button(Install4JApplication.WEBSITE_URL.toString()), opened, 2);
        assertEquals(List.of(Install4JApplication.COMPANY_URL.toString(), Install4JApplication.WEBSITE_URL.toString()), Files.readAllLines(opened.toPath()));
    }

    private AbstractButton button(String text) {
        return Pages.find(about, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Polls up to about ten seconds until the file holds at least the given number of lines. On
     * timeout it returns silently, leaving the failure to the later comparison of lines.
     */
    private static void openAndWait(AbstractButton link, File opened, int lines) throws Exception {
        SwingUtilities.invokeAndWait(link::doClick);
        for (int i = 0; i < 100 && (!opened.exists() || Files.readAllLines(opened.toPath()).size() < lines); i++) {
            Thread.sleep(100);
        }
    }
}

/*
 * Checks licence handling against a settings directory inside a JUnit temporary folder. Before
 * each test, settings are pointed there and reloaded; after each test, they are pointed back with
 * null and reloaded. Serial parsing and activation are compared by status code and by the text of
 * the status message. The activation wizard and dialog are driven on the event thread, while
 * SwingDriver closes the message boxes they raise. Evaluation state is checked through
 * EditionLicense, both started fresh and read from a settings element.
 */
package com.install4j.config.options;

import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;
import com.install4j.gui.views.media.Pages;
import com.welneria.internal.license.License;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Serial keys and the evaluation: every serial is refused (no issuer secret is shipped), with the
 * status the activation dialog reports, and a refusal leaves the evaluation in force.
 */
class LicenseTest {
    /**
     * A serial in the four-group form that every use below expects to end with INVALID.
     */
    private static final String OWN_KEY = "M8-1234-0-0123456789abcdef01";

    @TempDir
    File dir;

    @BeforeEach
    void useTemporaryDirectory() throws Exception {
        Install4JApplication.setUpSettingsDirectory(dir);
        GlobalSettings.load();
    }

    @AfterEach
    void backToTheUsersSettings() throws Exception {
        // null returns to the default directory. Reloading afterwards makes later tests see the
        // user's settings again instead of the temporary ones.
        Install4JApplication.setUpSettingsDirectory(null);
        GlobalSettings.load();
    }

    @Test
    void activationDialogRefusesWrongSerialAndKeepsEvaluation() throws Exception {
        Install4JApplication.getInstance().initialize();
        ActivationWizard wizard = new ActivationWizard();
        // The predicate accepts any field, so the first JTextField found in the panel receives the
        // serial.
        SwingUtilities.invokeAndWait(() -> Pages.find(wizard.getPanel(), JTextField.class, f -> true).setText(OWN_KEY));
        // Started before finish, so the message shown during finish is caught and closed instead
        // of staying open.
        CompletableFuture<String> message = SwingDriver.closeNextMessage();
        assertFalse(wizard.finish());
        // The dialog text starts with the standard INVALID message and may go on after it.
        assertTrue(message.get(20, TimeUnit.SECONDS).startsWith(License.getStatusMessage(License.INVALID)));
        License license = GlobalSettings.getInstance().getLicense();
        assertTrue(license.isValid() && license.isEvaluation());
        // The refused key must not have been written to settings.xml in the temporary directory.
        assertFalse(Files.readString(new File(dir, "settings.xml").toPath()).contains(OWN_KEY));
    }

    @Test
    void serialRules() {
        // null, the empty string, three or five dash-separated groups, and an empty group all give
        // MALFORMED.
        assertRefused(License.MALFORMED, "four groups", null, "", "M8-1234-0", "M8-1234-0-ab-cd", "M8--0-ab");
        // Four groups are present, but a group's content does not fit the expected form.
        assertRefused(License.BAD_FORMAT, "not in the expected form", "88-1234-0-ab", "M8-12a4-0-ab", "M8-1234-20261301-ab", "M8-1234-0-xyz");
        // This serial and the next differ from OWN_KEY only in the first group, yet are told apart
        // from INVALID as WRONG_PRODUCT and WRONG_VERSION.
        assertRefused(License.WRONG_PRODUCT, "another product", "Q8-1234-0-0123456789abcdef01");
        assertRefused(License.WRONG_VERSION, "another major version", "M7-1234-0-0123456789abcdef01");
        assertRefused(License.INVALID, "not valid", OWN_KEY, "w8-99-20991231-0123456789abcdef01");
    }

    @Test
    void refusedKeyLeavesEvaluationInForce() {
        EditionLicense license = new EditionLicense();
        assertEquals(License.EVALUATION_DAYS, license.startEvaluation());
        // A pending edition value is set before activation; the refusal has to drop it, which is
        // why isMultiPlatform stays false below.
        license.setPendingValue(EditionLicense.MULTI_PLATFORM_VALUE);
        assertEquals(License.INVALID, license.activateKey(OWN_KEY));
        assertTrue(license.isValid() && license.isEvaluation());
        assertFalse(license.isMultiPlatform());
        assertNull(license.getKey());
    }

    @Test
    void purchaseOpensTheProductPageWithTheBrowserCommand() throws Exception {
        File opened = new File(dir, "opened.txt");
        File browser = new File(dir, "browser.sh");
        // The script writes its first argument, the address handed to the browser command, into
        // opened.txt.
        Files.writeString(browser.toPath(), "echo \"$1\" > " + opened.getAbsolutePath() + "\n");
        GlobalSettings.getInstance().setBrowserCommand("sh " + browser.getAbsolutePath());
        ActivationDialog dialog = new ActivationDialog(null);
        // showDialog is queued rather than awaited, so the test thread stays free to poll and to
        // click.
        SwingUtilities.invokeLater(dialog::showDialog);
        // Polls up to 100 times at 100 ms, about ten seconds, for the dialog to appear.
        for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> Pages.find(dialog, JButton.class, b -> "Purchase...".equals(b.getText())).doClick());
        for (int i = 0; i < 100 && !opened.exists(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(dialog::dispose);
        // The opened address is the product page with a query string appended.
        assertTrue(Files.readString(opened.toPath()).startsWith(Install4JApplication.PRODUCT_URL + "?"));
    }

    @Test
    void restrictedModeKeepsTheEvaluationsEdition() {
        // The property is cleared in finally, so it cannot leak into later tests in the same JVM.
        System.setProperty("install4j.restrictedMode", "true");
        try {
            EditionLicense license = new EditionLicense();
            assertEquals(License.EVALUATION_DAYS, license.check());
            assertFalse(license.isMultiPlatform());
            assertEquals("IW8", license.getProductCode());
        } finally {
            System.clearProperty("install4j.restrictedMode");
        }
    }

    @Test
    void evaluationStartedInFutureOrOver30DaysAgoOrWithoutStartHasEnded() {
        long day = TimeUnit.DAYS.toMillis(1);
        // Four starts are tried: one day ahead, 31 days back, zero, and an absent attribute. Each
        // must count as ended.
        for (String start : new String[]{String.valueOf(System.currentTimeMillis() + day), String.valueOf(System.currentTimeMillis() - 31 * day), "0", null}) {
            EditionLicense license = new EditionLicense();
            Element element = new Element("license").setAttribute("mode", "EVALUATION");
            // When start is null, the attribute is left off entirely rather than set.
            Element settings = new Element("settings").addContent(start == null ? element : element.setAttribute("evaluationStart", start));
            license.read(settings);
            assertEquals(License.EVALUATION_EXPIRED, license.check());
            // starting again does not start a new evaluation
            assertEquals(License.EVALUATION_EXPIRED, license.startEvaluation());
            assertFalse(license.isValid());
            assertEquals("The evaluation period has ended.", License.getStatusMessage(license.getStatus()));
        }
    }

    /**
     * Checks each serial three ways: the parser's code and validity, the status that activateKey
     * returns, and whether the status message contains the given phrase. The serial is passed as
     * the failure message, so a failing case names itself.
     */
    private static void assertRefused(int status, String message, String... serials) {
        for (String serial : serials) {
            LicenseKeyParser.ParseResult result = new LicenseKeyParser().parseSerial(serial);
            assertEquals(status, result.getCode(), serial);
            assertFalse(result.isValid(), serial);
            assertEquals(status, new EditionLicense().activateKey(serial), serial);
            assertTrue(License.getStatusMessage(status).contains(message), serial);
        }
    }
}

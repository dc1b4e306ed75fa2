/*
 * Tests the JDK release chooser panel and the included-modules button against a local HTTP server
 * that serves releases built from archives written into a temporary directory. Before each test
 * the server is started and HttpRequestHandler's base URL property is pointed at it. Afterwards
 * the frame is disposed, the property is cleared and the server is stopped, so each test must
 * assign frame. The first test picks rows in the release chooser through choose and inspects the
 * provider combo; the second asks for the modules of a release that the server lacks.
 */
package com.install4j.gui.views.jdk;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.media.Pages;
import com.install4j.jdk.JdkArchives;
import com.install4j.jdk.JdkInfo;
import com.install4j.jdk.ProviderJdkSourceConfig;
import com.install4j.runtime.installer.helper.content.HttpRequestHandler;
import com.melmedor.config.ConfigBean;
import com.sun.net.httpserver.HttpServer;
import jdkserver.JdkProviderServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.gui.views.media.Pages.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The release row of the JRE bundles step: the provider combo and the release chooser dialog, with the
 * releases served by the provider stand-in.
 */
class JdkChooserPanelTest {
    @TempDir
    File archives;
    private HttpServer server;
    /**
     * Each test assigns it, and stopServer disposes it on the event thread.
     */
    private JFrame frame;

    @BeforeEach
    void startServer() throws Exception {
        // One Linux x86_64 archive of release 17.0.15+6, holding a single one-byte bin/java entry.
        JdkArchives.write(archives, "jdk17.tar.gz", "jdk-17.0.15+6", "17.0.15", "17.0.15+6", "Linux", "x86_64", Map.of("bin/java", new byte[] {1}));
        server = JdkProviderServer.start(archives, 0, 30);
        // The port is read back from the started server and put into the base URL property.
        System.setProperty(HttpRequestHandler.BASE_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopServer() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        System.clearProperty(HttpRequestHandler.BASE_URL_PROPERTY);
        server.stop(0);
    }

    @Test
    void chosenReleaseOrCategoryFillsTheReleaseField() throws Exception {
        JdkChooserPanel panel = onEdt(() -> {
            JdkChooserPanel chooserPanel = new JdkChooserPanel((textField, fileMode) -> textField);
            chooserPanel.getJdkSelector().selectProviderById("Zulu");
            frame = new JFrame();
            frame.add(chooserPanel);
            frame.pack();
            frame.setVisible(true);
            return chooserPanel;
        });

        // choose expands row 0 first, so row 0 is the category 17 and row 1 is its only release,
        // 17.0.15.
        assertEquals("17/17.0.15", choose(panel, 1));
        // a category stands for its newest release
        assertEquals("17/latest", choose(panel, 0));
        assertEquals("Zulu", onEdt(panel::getProviderId));

        // the drop-down lists the providers by name
        JdkProviderComboBox comboBox = panel.getJdkSelector();
        assertEquals("Zulu", onEdt(() -> {
            // The combo's popup is accessible child 0 of its UI; the popup's renderer is asked for
            // the label of the selected provider at index 0.
            JList popupList = ((ComboPopup) comboBox.getUI().getAccessibleChild(comboBox, 0)).getList();
            return ((JLabel) popupList.getCellRenderer().getListCellRendererComponent(popupList, comboBox.getSelectedProvider(), 0, false, false)).getText();
        }));

        // an unknown id stays selected as a placeholder; only the latest placeholder is kept
        int providerCount = onEdt(comboBox::getItemCount);
        onEdt(() -> {
            comboBox.selectProviderById("Gone");
            comboBox.selectProviderById("Missing");
            return null;
        });
        assertEquals("Missing", onEdt(panel::getProviderId));
        assertEquals(providerCount + 1, onEdt(comboBox::getItemCount));
    }

    /**
     * Show Included Modules for a release the provider does not offer reports the look-up error.
     */
    @Test
    void modulesOfAReleaseNotOfferedShowTheLookupError() throws Exception {
        IncludedModulesButton button = onEdt(() -> {
            Project owner = new Project();
            // The project window becomes frame, so that stopServer disposes it.
            frame = owner;
            // An anonymous button with a fixed owner, no modules or launchers, and release
            // 17/17.0.99, which the server does not offer.
            return new IncludedModulesButton() {
                @Override
                protected Project getInstallerFrame() {
                    return owner;
                }

                @Override
                protected List<ConfigBean> getModuleElements() {
                    return List.of();
                }

                @Override
                protected List<LauncherConfig> getLauncherConfigs() {
                    return List.of();
                }

                @Override
                protected JdkInfo getJdkInfo() {
                    return new ProviderJdkSourceConfig("Zulu", "17/17.0.99");
                }
            };
        });
        SwingUtilities.invokeLater(button::doClick);
        JOptionPane prompt = find(Pages.dialog("Download required"), JOptionPane.class);
        // Answers the download prompt with its first option; the error dialog that is waited for
        // next follows from that answer.
        SwingUtilities.invokeLater(() -> prompt.setValue(prompt.getOptions()[0]));
        JOptionPane error = find(Pages.dialog("Error determining modules"), JOptionPane.class);
        assertEquals("JDK release with key 17/17.0.99 not found", error.getMessage());
        SwingUtilities.invokeLater(() -> error.setValue(JOptionPane.OK_OPTION));
    }

    /**
     * Opens the chooser with the button, selects the tree row once the releases are there and
     * presses OK; returns the release field's text.
     */
    private static String choose(JdkChooserPanel panel, int row) throws Exception {
        // The click is queued, so that this thread stays free to look for the dialog it opens.
        SwingUtilities.invokeLater(() -> panel.getChooserButton().doClick());
        JTree tree = null;
        // Polls up to 100 times at 100 ms for a showing ReleaseChooserDialog whose tree has rows,
        // since the tree can still be empty when the dialog first shows.
        for (int i = 0; i < 100 && (tree == null || onEdt(tree::getRowCount) == 0); i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof ReleaseChooserDialog && window.isShowing()) {
                    tree = find(window, JTree.class);
                }
            }
        }
        assertTrue(tree != null && onEdt(tree::getRowCount) > 0, "releases listed");
        Window dialog = SwingUtilities.getWindowAncestor(tree);
        JTree releaseTree = tree;
        onEdt(() -> {
            releaseTree.expandRow(0);
            releaseTree.setSelectionPath(releaseTree.getPathForRow(row));
            for (AbstractButton button : findAll(dialog, AbstractButton.class)) {
                if ("OK".equals(button.getText())) {
                    // The OK click is queued rather than run inside this event-thread call.
                    SwingUtilities.invokeLater(button::doClick);
                }
            }
            return null;
        });
        // Waits up to 50 times at 100 ms for the dialog to close before the field is read.
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        return onEdt(() -> panel.getReleaseTextField().getText());
    }

    /**
     * Returns the first match in findAll's depth-first order, or null if there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        List<T> found = findAll(container, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Walks the containment tree recursively: each component is added before its descendants, and
     * a match is searched inside as well.
     */
    private static <T> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container)component, type));
            }
        }
        return found;
    }
}

/*
 * Runs the IDE through its main method and uses the real dialogs to add a Unix installer medium
 * whose data file is downloaded. It opens a new project, clicks New, picks the type, fills the
 * wizard and finishes it once without a URL and once with one. It then saves the project to a
 * temporary file, reopens it, and compares the medium's values. Windows are disposed in all cases.
 */
package com.install4j.gui.views.media;

import com.install4j.Install4JGUI;
import com.install4j.config.media.DataFileType;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.jre.DataFilesPanel;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * In the IDE, New in the Distribution view adds a medium through the media wizard, whose Finish
 * checks the pages; the project file saves the medium and opens it again with its values.
 */
class MediaWizardJobTest {
    @Test
    void theWizardAddsAMediumThatTheProjectFileKeeps(@TempDir Path dir) throws Exception {
        // Remembered so the wait below skips a main window left over from an earlier test.
        Project previous = Project.getCurrentProject();
        Install4JGUI.main(new String[0]);
        Project frame = null;
        // Polls up to 200 times at 100 ms, about 20 seconds, for a showing main window that is not
        // the previous one.
        for (int i = 0; i < 200 && (frame == null || frame == previous || !frame.isShowing()); i++) {
            Thread.sleep(100);
            frame = Project.getCurrentProject();
        }
        Project main = frame;
        try {
            createAndReopen(main, dir.resolve("media.install4j").toFile());
        } finally {
            Pages.disposeWindows();
        }
    }

    private static void createAndReopen(Project main, File file) throws Exception {
        // A null file opens a new, empty project.
        DistributionView view = Pages.onEdt(() -> {
            main.openProject(null);
            return main.getRootViewPanel().getView(DistributionView.class);
        });

        // Posted with invokeLater rather than run through onEdt, because New opens a modal dialog:
        // doClick does not return until that dialog closes, and a call that waits for it would
        // block the test thread.
        SwingUtilities.invokeLater(() -> Pages.find(view, JButton.class, button -> "New...".equals(button.getText())).doClick());
        Dialog types = Pages.dialog("New Media File");
        Pages.onEdt(() -> {
            Pages.find(types, JList.class, list -> true).setSelectedValue("Unix Installer", true);
            return click(types, "OK");
        });
        Dialog wizard = Pages.dialog("Unix Installer");
        Pages.onEdt(() -> {
            // The first showing text field on the first page takes the name that later comes back
            // as the install directory.
            Pages.showing(wizard, JTextField.class, 0).setText("myapp");
            return click(wizard, "Next >");
        });
        // Choosing a downloaded data file makes the download URL required.
        Pages.onEdt(() -> click(wizard, "Downloaded during the installation"));
        // The check fails while the wizard stays open, and Pages.check then requires the warning
        // it showed.
        assertEquals("Please enter the HTTP download URL.", Pages.check(() -> click(wizard, "Finish") && !wizard.isVisible()));
        Pages.onEdt(() -> {
            // The URL field is found by its component name, not by its position.
            Pages.find(wizard, JTextField.class, field -> DataFilesPanel.DOWNLOAD_URL_FIELD_NAME.equals(field.getName())).setText("https://example.com/data/");
            return click(wizard, "Finish");
        });
        assertFalse(wizard.isVisible());

        // Saving must return true and show no warning.
        assertNull(Pages.check(() -> main.saveProject(file)));
        assertNull(Pages.check(() -> {
            main.openProject(file);
            return main.getProject() != null;
        }));
        // The view is the same one as before; after reopening, it reads the reloaded project.
        List<MediaFile> media = view.getProject().getMediaFileSet().getMediaFiles();
        InstallerMedia medium = (InstallerMedia) media.get(0);
        // All five values go into one list, so a failure shows every difference at once: one
        // medium, its display name, the directory typed in the wizard, the data file type and the
        // URL.
        assertEquals(List.of(1, "Unix Installer", "myapp", DataFileType.DOWNLOADABLE, "https://example.com/data/"),
                List.of(media.size(), view.getMediaList().getModel().getElementAt(0).getDisplayName(false), medium.getInstallDir(false), medium.getDataFileType(), medium.getDownloadUrl(false)));
    }

    /**
     * Clicks the first showing button with exactly this text, radio buttons included. It returns
     * true so it can serve as a callable or check result.
     */
    private static boolean click(Container container, String text) {
        Pages.find(container, AbstractButton.class, button -> text.equals(button.getText()) && button.isShowing()).doClick();
        return true;
    }
}

/*
 * Starts the IDE on a project file from UnixMediaBuild.writeProject that holds a Windows archive
 * named from ${compiler:edition}. After the project loads, it triggers the Build action on the
 * event thread. It then polls the Build view until it stops building. On the event thread it
 * checks that this view became current, takes the log from its first text area, and disposes every
 * frame. The log must name the media and end with the finish line, and the archive name must show
 * the edition resolved to pro.
 */
package com.install4j.gui.views;

import com.install4j.Install4JGUI;
import com.install4j.gui.Project;
import com.install4j.gui.actions.ProjectAction;
import com.install4j.jdkdownload.UnixMediaBuild;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main frame's Build action builds the open project's media, showing the Build view with
 * the build's log.
 */
class ExecutionViewTest {
    @Test
    void buildActionBuildsTheOpenProject(@TempDir Path dir) throws Exception {
        File file = UnixMediaBuild.writeProject(dir, "windowsArchive", "myapp_${compiler:edition}");
        Install4JGUI.main(new String[]{file.getPath()});
        Project frame = null;
        // Waits for the project to be loaded, not only for the frame to exist.
        for (int i = 0; i < 200 && (frame == null || frame.getProject() == null); i++) {
            Thread.sleep(100);
            frame = Project.getCurrentProject();
        }
        Project shown = frame;
        ExecutionView view = shown.getRootViewPanel().getView(ExecutionView.class);
        SwingUtilities.invokeAndWait(() -> shown.getAction(ProjectAction.class).actionPerformed(null));
        // Up to 600 polls at 100 ms, about a minute; if the build is still running after that, the
        // log assertions below fail.
        for (int i = 0; i < 600 && view.isBuilding(); i++) {
            Thread.sleep(100);
        }
        AtomicReference<String> log = new AtomicReference<>();
        // An assertSame failure here reaches the test thread wrapped in the
        // InvocationTargetException that invokeAndWait throws.
        SwingUtilities.invokeAndWait(() -> {
            assertSame(view, shown.getRootViewPanel().getViewContainer().getCurrentView());
            log.set(find(view).getText());
            for (Frame window : Frame.getFrames()) {
                window.dispose();
            }
        });
        assertTrue(log.get().contains("Creating media file 'Medium pro':") && log.get().endsWith("Build finished.\n"), log.get());
        assertTrue(dir.resolve("media/myapp_pro.zip").toFile().isFile());
    }

    /**
     * Depth-first search that returns the first JTextArea in component order, or null if the tree
     * has none.
     */
    private static JTextArea find(Container container) {
        for (Component child : container.getComponents()) {
            JTextArea found = child instanceof JTextArea ? (JTextArea) child : child instanceof Container ? find((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

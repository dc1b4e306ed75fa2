/*
 * Starts the IDE through its main method with no arguments and polls for the current Project frame
 * to show. It then reads the view titles on the event thread. With no project open, the Project
 * view's Add Application button is disabled, and opening a project with null enables it. Every
 * frame is disposed at the end, so later GUI tests start without windows.
 */
package com.install4j.gui;

import com.install4j.Install4JGUI;
import com.install4j.gui.views.ProjectView;
import com.install4j.gui.views.media.Pages;
import com.welneria.internal.gui.sidebar.ViewItem;

import java.awt.Frame;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IDE starts from its main class, unlicensed, into the main window with its six views; with no
 * project open the Project view adds no application until a project is opened.
 */
class StartTest {
    @Test
    void mainWindowComesUpWithSixViews() throws Exception {
        Install4JGUI.main(new String[0]);
        Project frame = null;
        // Polls up to 200 times at 100 ms, about 20 seconds, since the frame may appear only after
        // main returns.
        for (int i = 0; i < 200 && (frame == null || !frame.isShowing()); i++) {
            Thread.sleep(100);
            frame = Project.getCurrentProject();
        }
        assertTrue(frame != null && frame.isShowing(), "main window shown");
        // A final copy of frame for use inside the lambdas below.
        Project shown = frame;
        AtomicReference<List<String>> titles = new AtomicReference<>();
        // The views are read on the event thread, and the list is handed out through the
        // AtomicReference.
        SwingUtilities.invokeAndWait(() -> titles.set(shown.getRootViewPanel().getViewContainer().getViews().stream().map(ViewItem::getTitle).collect(Collectors.toList())));
        assertEquals(List.of("General Settings", "Project", "Build", "Distribution", "Summary", "Resources"), titles.get());
        JButton addApplication = Pages.onEdt(() -> Pages.find(shown.getRootViewPanel().getView(ProjectView.class), JButton.class, b -> b.getText().equals("Add Application")));
        assertFalse(Pages.onEdt(addApplication::isEnabled), "no project: Add Application disabled");
        // Opening with null gives a new project, after which the same button has to be enabled.
        SwingUtilities.invokeAndWait(() -> shown.openProject(null));
        assertTrue(Pages.onEdt(addApplication::isEnabled), "new project: Add Application enabled");
        SwingUtilities.invokeAndWait(() -> {
            for (Frame window : Frame.getFrames()) {
                window.dispose();
            }
        });
    }
}

package com.install4j.gui;

import com.install4j.Install4JGUI;
import com.welneria.internal.gui.sidebar.ViewItem;

import java.awt.Frame;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IDE starts from its main class, unlicensed, into the main window with its six views.
 */
class StartTest {
    @Test
    void mainWindowComesUpWithSixViews() throws Exception {
        Install4JGUI.main(new String[0]);
        Project frame = null;
        for (int i = 0; i < 200 && (frame == null || !frame.isShowing()); i++) {
            Thread.sleep(100);
            frame = Project.getCurrentProject();
        }
        assertTrue(frame != null && frame.isShowing(), "main window shown");
        Project shown = frame;
        AtomicReference<List<String>> titles = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> titles.set(shown.getRootViewPanel().getViewContainer().getViews().stream().map(ViewItem::getTitle).collect(Collectors.toList())));
        assertEquals(List.of("General Settings", "Project", "Build", "Distribution", "Summary", "Resources"), titles.get());
        SwingUtilities.invokeAndWait(() -> {
            for (Frame window : Frame.getFrames()) {
                window.dispose();
            }
        });
    }
}

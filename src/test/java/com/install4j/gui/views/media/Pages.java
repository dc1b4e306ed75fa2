package com.install4j.gui.views.media;

import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.wizard.WizardStep;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Runs media wizard pages as the wizard does, in a main window with a new project, and catches
 * the warnings their checks show (closing them, so no modal dialog stays open).
 */
public final class Pages {
    private Pages() {
    }

    /**
     * The Distribution view of a main window that holds a new project.
     */
    public static DistributionView newProject() throws Exception {
        return onEdt(() -> {
            Project frame = new Project();
            frame.openProject(null);
            return frame.getRootViewPanel().getView(DistributionView.class);
        });
    }

    /**
     * A wizard on a new media file of the element name, set up by the configurator, and one page
     * of it made by the factory and loaded from the media file.
     */
    public static <T extends WizardStep> T page(DistributionView view, String element, Consumer<MediaFile> configurator, Function<MediaWizard, T> factory) throws Exception {
        return onEdt(() -> {
            MediaFile media = MediaFile.create(view.getProject(), element);
            configurator.accept(media);
            T page = factory.apply(new MediaWizard(view, media));
            page.loadSettings();
            return page;
        });
    }

    /**
     * Changes the media file of the page's wizard and loads the page again, as reopening does.
     */
    public static void reload(WizardStep page, Consumer<MediaFile> change) throws Exception {
        onEdt(() -> {
            change.accept(page.getParentView().getMedia());
            page.loadSettings();
            return null;
        });
    }

    /**
     * Runs a check on the event thread. Returns null if it passed, else the warning it showed;
     * a failing check must show one, a passing one none.
     */
    public static String check(BooleanSupplier check) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        AtomicReference<String> message = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> result.set(check.getAsBoolean()));
        for (int i = 0; i < 200 && result.get() == null; i++) {
            JOptionPane pane = optionPane();
            if (pane != null && message.get() == null) {
                message.set(String.valueOf(pane.getMessage()));
                SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
            }
            Thread.sleep(50);
        }
        assertNotNull(result.get(), "check finished");
        assertEquals(result.get(), message.get() == null, "a failing check shows a warning: " + message.get());
        return message.get();
    }

    /**
     * The showing dialog whose title is given, waiting for it.
     */
    public static Dialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    return (Dialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> filter) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, filter) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The n-th showing component of the type, in layout order.
     */
    public static <T extends Component> T showing(Container container, Class<T> type, int index) {
        int[] count = {0};
        return find(container, type, component -> component.isShowing() && count[0]++ == index);
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Closes all windows. The last main window made holds no project, as other tests wait for the
     * main window of their own to open one.
     */
    public static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            new Project();
            List.of(Window.getWindows()).forEach(Window::dispose);
        });
    }

    private static JOptionPane optionPane() {
        for (Window window : Window.getWindows()) {
            JOptionPane pane = window.isShowing() && window instanceof Dialog ? find((Dialog) window, JOptionPane.class, p -> true) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}

package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * The "..." button that sits next to a text field, the panel that combines the two, and the file
 * and directory choosers such buttons open.
 */
public final class ButtonFactory {
    private ButtonFactory() {
    }

    public static JButton createBrowseButton() {
        JButton button = new JButton("...");
        button.setMargin(new Insets(1, 4, 1, 4));
        button.setToolTipText("Browse");
        return button;
    }

    /**
     * The field takes the remaining width and the button keeps its own size on the right.
     */
    public static JPanel createBrowsePanel(Component field, JButton button) {
        JPanel panel = new JPanel(new MigLayout("insets 0, novisualpadding", "[grow][]"));
        panel.setOpaque(false);
        panel.add(field, "growx");
        panel.add(button);
        return panel;
    }

    /**
     * Same as {@link #createBrowseButton()}.
     */
    public static JButton createButton() {
        return createBrowseButton();
    }

    /**
     * Same as {@link #createBrowsePanel(Component, JButton)}.
     */
    public static JPanel createChooserPanel(Component field, JButton button) {
        return createBrowsePanel(field, button);
    }

    /**
     * Shows a modal directory chooser. Returns null when the user cancels.
     */
    public static File chooseDirectory(Component parent, File startDirectory, String title) {
        JFileChooser chooser = createChooser(startDirectory, title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (startDirectory != null && startDirectory.isDirectory()) {
            chooser.setSelectedFile(startDirectory);
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Shows a modal file chooser. The extensions ("p12" or ".dll") restrict the offered files
     * under the given description; null extensions show all files. Returns null when the user
     * cancels.
     */
    public static File chooseFile(Component parent, File startDirectory, String title, String[] extensions, String description) {
        JFileChooser chooser = createChooser(startDirectory, title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (extensions != null && extensions.length > 0) {
            List<String> names = new ArrayList<>();
            for (String extension : extensions) {
                names.add(extension.startsWith(".") ? extension.substring(1) : extension);
            }
            chooser.setFileFilter(new FileNameExtensionFilter(description != null ? description : String.join(", ", names),
                    names.toArray(new String[0])));
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private static JFileChooser createChooser(File startDirectory, String title) {
        File directory = startDirectory;
        if (directory != null && directory.isFile()) {
            directory = directory.getParentFile();
        }
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(title);
        return chooser;
    }
}

package com.install4j.runtime.filechooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Modal directory chooser, configured builder style and shown with {@link #show()}.
 */
public class DirectoryChooser {
    private Component parent;
    private String title;
    private File currentDirectory;

    public static DirectoryChooser create() {
        return new DirectoryChooser();
    }

    public DirectoryChooser parent(Component parent) {
        this.parent = parent;
        return this;
    }

    public DirectoryChooser title(String title) {
        this.title = title;
        return this;
    }

    /**
     * The directory the chooser opens in; a file stands for its parent directory.
     */
    public DirectoryChooser currentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
        return this;
    }

    /**
     * @return the chosen directory, or null if the user cancelled
     */
    public File show() {
        File start = currentDirectory != null && currentDirectory.isFile() ? currentDirectory.getParentFile() : currentDirectory;
        JFileChooser chooser = new JFileChooser(start);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}

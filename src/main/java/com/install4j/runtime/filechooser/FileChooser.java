package com.install4j.runtime.filechooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal chooser for one file to open, configured builder style and shown with {@link #show()}.
 */
public class FileChooser {
    private Component parent;
    private String title;
    private File selectedFile;
    private String filterDescription;
    private String[] suffixes;

    public static FileChooser create() {
        return new FileChooser();
    }

    public FileChooser parent(Component parent) {
        this.parent = parent;
        return this;
    }

    public FileChooser title(String title) {
        this.title = title;
        return this;
    }

    /**
     * The file preselected when the chooser opens; a directory is opened instead.
     */
    public FileChooser selectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
        return this;
    }

    /**
     * Offers only files with one of the suffixes (".jar" or "jar") under the description.
     */
    public FileChooser fileFilter(String description, String... suffixes) {
        this.filterDescription = description;
        this.suffixes = suffixes;
        return this;
    }

    /**
     * @return the chosen file, or null if the user cancelled
     */
    public File show() {
        JFileChooser chooser = new JFileChooser();
        if (selectedFile != null) {
            if (selectedFile.isDirectory()) {
                chooser.setCurrentDirectory(selectedFile);
            } else {
                chooser.setSelectedFile(selectedFile);
            }
        }
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (suffixes != null && suffixes.length > 0) {
            String[] extensions = new String[suffixes.length];
            for (int i = 0; i < suffixes.length; i++) {
                extensions[i] = suffixes[i].startsWith(".") ? suffixes[i].substring(1) : suffixes[i];
            }
            chooser.setFileFilter(new FileNameExtensionFilter(filterDescription != null ? filterDescription : String.join(", ", extensions), extensions));
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}

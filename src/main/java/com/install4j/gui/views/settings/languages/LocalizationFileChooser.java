package com.install4j.gui.views.settings.languages;

import com.welneria.internal.gui.ButtonFactory;
import com.install4j.gui.Project;
import com.install4j.gui.views.components.EditorType;

import java.awt.Component;
import java.io.File;

/**
 * Chooses a localization file, starting in the folder of the current one or else in the main
 * window's last directory, which then becomes the chosen file's folder.
 */
public class LocalizationFileChooser {
    private final Project frame;

    public LocalizationFileChooser(Project frame) {
        this.frame = frame;
    }

    /**
     * Returns the chosen file, or null when the user cancels.
     */
    public File chooseFile(Component parent, String currentPath, EditorType.Mode mode) {
        File start = frame.getLastDirectory();
        if (!currentPath.trim().isEmpty()) {
            File current = new File(currentPath.trim());
            if (!current.isAbsolute() && frame.getProject() != null) {
                current = new File(frame.getProject().getBaseDirectory(), current.getPath());
            }
            if (current.getParentFile() != null && current.getParentFile().isDirectory()) {
                start = current;
            }
        }
        File file = ButtonFactory.chooseFile(parent, start, "Choose the custom localization file", mode.getExtensions(), mode.getDescription());
        if (file != null) {
            frame.setLastDirectory(file.getParentFile());
        }
        return file;
    }
}

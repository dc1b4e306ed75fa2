package com.melmedor.wizard.common.entry;

/**
 * Texts shared by the help of several entry panels.
 */
public class EntryTexts {
    /**
     * Appended to the help of path entries.
     */
    public static final String PATH_NOTE = " Relative paths are relative to the directory of the project file.";

    private EntryTexts() {
    }
}

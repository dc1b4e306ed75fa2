package com.melmedor.wizard.common.entry;

import com.install4j.runtime.filechooser.DirectoryChooser;

import java.io.File;

/**
 * Entry panel for a directory typed in or chosen with a browse button.
 */
public abstract class DirectoryEntryEditor extends FileEntryEditor {

    protected DirectoryEntryEditor(String label, String helpText) {
        super(label, helpText);
    }

    /**
     * The chooser to show, or null for a plain one.
     */
    public DirectoryChooser getDirectoryChooser() {
        return null;
    }

    @Override
    public boolean checkInput() {
        return checkPath(getPathInput(), "a directory");
    }

    @Override
    protected File choosePath(File current) {
        DirectoryChooser chooser = getDirectoryChooser();
        if (chooser == null) {
            chooser = DirectoryChooser.create();
        }
        return chooser.parent(this).title(getChooserTitle()).currentDirectory(current).show();
    }
}

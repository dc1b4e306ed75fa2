package com.melmedor.wizard.util;

import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

/**
 * Supplies the file and directory choosers of a window; null means a plain chooser is used.
 */
public interface ChooserFactory {
    /**
     * @param wizardMode whether the chooser is opened from a wizard step
     */
    FileChooser createFileChooser(boolean wizardMode);

    DirectoryChooser createDirectoryChooser(boolean wizardMode);
}

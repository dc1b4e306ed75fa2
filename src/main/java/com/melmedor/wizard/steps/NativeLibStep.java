/*
 * Wizard step that edits the list stored under NATIVE_LIBRARY_DIRECTORIES, showing each entry as
 * stored and adding entries through a directory chooser that opens at the configuration's base
 * directory.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ButtonFactory;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;

/**
 * Directories with native libraries the application loads.
 */
public class NativeLibStep extends ConfigStep {

    public NativeLibStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.NATIVE_LIB_ID, "Directories with native libraries are added to the library path of the Java runtime "
                + "and to LD_LIBRARY_PATH.");
        addList(ProjectConfig.NATIVE_LIBRARY_DIRECTORIES, entry -> entry).addAddButton("Add directory...", () -> {
            File directory = ButtonFactory.chooseDirectory(this, getConfig().getBaseDirectory(), "Choose a directory with native libraries");
            // With no directory chosen the supplier returns null, and the list then adds nothing.
            return directory != null ? directory.getPath() : null;
        });
    }
}

/*
 * Binds the short name and the two directory fields to their config keys through ConfigStep's
 * helpers and puts help text under each directory. The step defines no checkInput of its own.
 */
package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

/**
 * The application's short name and the directories of its distribution and of the executable.
 */
public class ApplicationStep extends ConfigStep {

    public ApplicationStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.APPLICATION_ID, "Enter the short name of your application and the directories it is built from and into.");
        addTextField("Short name:", ProjectConfig.APPLICATION_NAME);
        // Null suffixes make the browse button open a directory chooser. It starts at the field's
        // path, or at the config's base directory when the field is blank.
        addFileField("Distribution directory:", ProjectConfig.DISTRIBUTION_DIRECTORY, "Choose the distribution directory", null, null);
        addHelp("The directory with the files of your application; empty for the directory of the configuration file.");
        addFileField("Output directory:", ProjectConfig.OUTPUT_DIRECTORY, "Choose the output directory", null, null);
        addHelp("The executable is written to this directory, empty for the distribution directory. Paths to the application's "
                + "files are relative to it when the executable runs.");
    }
}

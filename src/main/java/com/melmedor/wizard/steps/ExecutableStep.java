package com.melmedor.wizard.steps;

import com.melmedor.config.ProjectConfig;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.wizard.ConfigWizard;

import javax.swing.JTextField;

/**
 * The executable's name, kind and working directory. An empty name is set to the default name
 * when the step is shown.
 */
public abstract class ExecutableStep extends ConfigStep {
    private final JTextField nameField;

    protected ExecutableStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.EXECUTABLE_ID, "Configure the executable that is created.");
        nameField = addTextField("Executable name:", ProjectConfig.EXECUTABLE_NAME);
        addComboBox("Executable type:", ProjectConfig.EXECUTABLE_TYPE, ExecutableType.class);
        addTextField("Working directory:", ProjectConfig.WORKING_DIRECTORY);
        addHelp("The directory the application runs in, relative to the executable's directory; empty to keep the directory "
                + "the executable was started from. A service takes the commands start, stop, status and run.");
    }

    /**
     * The name proposed for an executable that has none yet; may be empty.
     */
    protected abstract String getDefaultExecutableName();

    @Override
    public void onShow() {
        if (getConfig().get(ProjectConfig.EXECUTABLE_NAME).isEmpty()) {
            getConfig().set(ProjectConfig.EXECUTABLE_NAME, getDefaultExecutableName());
        }
        super.onShow();
    }

    public boolean checkInput() {
        return checkNotEmpty(nameField, "the name of the executable");
    }
}

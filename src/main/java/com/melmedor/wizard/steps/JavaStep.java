/*
 * Binds the main class, VM parameters and arguments to config keys. It adds class path and module
 * path selectors that are filled by their own loaders from the matching path list on every
 * refresh. checkInput requires only a non-blank main class.
 */
package com.melmedor.wizard.steps;

import com.melmedor.c.c.paths.ClassPathSelector;
import com.melmedor.c.c.paths.ModulePathSelector;
import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * How Java is invoked: main class, VM parameters, arguments, class path and module path.
 */
public class JavaStep extends ConfigStep {
    private final JTextField mainClassField;

    public JavaStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.JAVA_ID, "Enter the main class of your application, the parameters for the Java runtime and the "
                + "class path.");
        mainClassField = addTextField("Main class:", ProjectConfig.MAIN_CLASS);
        addTextField("VM parameters:", ProjectConfig.VM_PARAMETERS);
        addTextField("Arguments:", ProjectConfig.ARGUMENTS);
        addHelp("Parameters and arguments are quoted as on a command line. The arguments given to the executable follow these "
                + "arguments.");
        // The selectors receive this step itself. They are filled by the loaders below, not by
        // bindText.
        ClassPathSelector classPath = new ClassPathSelector(this);
        ModulePathSelector modulePath = new ModulePathSelector(this);
        add(new JLabel("Class path:"), "spanx, gaptop para");
        // "h 120::" sets a minimum height of 120, and the module path below gets a minimum of 80.
        add(classPath, "spanx, grow, push, h 120::");
        add(new JLabel("Module path:"), "spanx");
        add(modulePath, "spanx, grow, h 80::");
        // These loaders were added after the text fields, so a refresh fills the text fields first
        // and then the two selectors.
        addLoader(() -> classPath.loadEntries(getConfig().getPath(ClasspathEntryType.CLASSPATH)));
        addLoader(() -> modulePath.loadEntries(getConfig().getPath(ClasspathEntryType.MODULE)));
    }

    public boolean checkInput() {
        return checkNotEmpty(mainClassField, "the main class");
    }
}

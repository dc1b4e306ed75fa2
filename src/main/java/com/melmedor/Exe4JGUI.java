package com.melmedor;

import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the wizard, with the config file given as the first argument if there is one. A file
 * that cannot be loaded is reported when the welcome step is shown.
 */
public final class Exe4JGUI {
    private Exe4JGUI() {
    }

    public static void main(String[] args) {
        ProjectConfig startConfig = args.length > 0 ? Project.getInstance().loadStartupConfig(new File(args[0])) : null;
        SwingUtilities.invokeLater(() -> {
            ConfigWizard wizard = new ConfigWizard();
            if (startConfig != null) {
                wizard.setConfig(startConfig);
            }
            wizard.setVisible(true);
        });
    }
}

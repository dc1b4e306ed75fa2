/*
 * Wizard step with a checkbox that turns the splash screen on and a file field for its image,
 * offered with png, gif and jpg extensions and enabled together with the checkbox.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.gui.ComponentLayout;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The image the Java runtime shows while the application starts.
 */
public class SplashScreenStep extends ConfigStep {
    /**
     * Kept as fields because checkInput reads them after construction.
     */
    private final JCheckBox splashCheckBox;
    private final JTextField imageField;

    public SplashScreenStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.SPLASH_SCREEN_ID, "A splash screen shows an image while the application starts. It closes when the "
                + "application opens its first window.");
        splashCheckBox = addCheckBox("Show a splash screen", ProjectConfig.SPLASH);
        imageField = addFileField("Image file:", ProjectConfig.SPLASH_IMAGE, "Choose the splash screen image", new String[] {"png", "gif", "jpg"},
                "Images (PNG, GIF, JPEG)");
        ComponentLayout.bindEnabled(imageField, splashCheckBox);
    }

    /**
     * Passes while the splash screen is off; otherwise checkNotEmpty on the image field decides,
     * so a ticked checkbox without an image fails.
     */
    public boolean checkInput() {
        return !splashCheckBox.isSelected() || checkNotEmpty(imageField, "the splash screen image");
    }
}

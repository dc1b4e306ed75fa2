/*
 * Binds the minimum and maximum version fields to their config keys, and both fields use
 * VersionTextField's input filter. checkInput requires a minimum, then asks VersionUtil.isOrdered
 * about both texts and blocks with a warning if the answer is false.
 */
package com.melmedor.wizard.steps;

import com.welneria.internal.util.VersionUtil;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;
import com.melmedor.wizard.fields.VersionTextField;

import javax.swing.JTextField;

/**
 * The range of Java versions the executable accepts.
 */
public class JreStep extends ConfigStep {
    private final JTextField minimumField;
    private final JTextField maximumField;

    public JreStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.JRE_ID, "Enter the Java versions your application runs with, like 1.8 or 11.");
        // The three-argument addTextField binds the filtered field just like a plain one.
        minimumField = addTextField("Minimum version:", ProjectConfig.MIN_VERSION, new VersionTextField());
        maximumField = addTextField("Maximum version:", ProjectConfig.MAX_VERSION, new VersionTextField());
        addHelp("The maximum version may be empty. A maximum version of 11 accepts all versions 11.x.");
    }

    public boolean checkInput() {
        if (!checkNotEmpty(minimumField, "the minimum Java version")) {
            return false;
        }
        // This check runs only when the minimum is not blank. The maximum is passed as typed, even
        // when it is empty.
        if (!VersionUtil.isOrdered(minimumField.getText(), maximumField.getText())) {
            showWarning("The minimum version must be lower than the maximum version.");
            return false;
        }
        return true;
    }
}

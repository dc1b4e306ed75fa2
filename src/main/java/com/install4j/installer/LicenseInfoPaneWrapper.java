package com.install4j.installer;

import com.welneria.internal.license.FloatingLicenseClient;
import com.install4j.Install4JApplication;
import com.install4j.api.UiUtil;
import com.install4j.config.GlobalSettings;
import com.install4j.config.options.LicenseInfoPane;

import java.io.File;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private LicenseInfoPane licensePane;

    /**
     * Sets JVM-wide system properties as a side effect; they remain for the rest of the process.
     * Both are set before the settings directory is set up and before the pane is built.
     */
    public LicenseInfoPaneWrapper(File settingsDir) {
        System.setProperty("ejt.autoEvalShow", "true");
        System.setProperty("install4j.installer", "true");
        Install4JApplication.setUpSettingsDirectory(settingsDir);
        licensePane = new LicenseInfoPane(UiUtil.getParentWindow()) {
            @Override
            protected boolean isRemoteCheckoutVisible() {
                return false;
            }
        };
    }

    /**
     * Returns the same pane instance that validate() checks.
     */
    public JComponent getLicenseInfoPane() {
        return licensePane;
    }

    /**
     * Returns only the outcome of validateAndSave. The calls after it run even when that outcome
     * is false, and an exception from saving the settings never reaches the caller.
     */
    public boolean validate() {
        boolean validateAndSave = licensePane.validateAndSave();
        // the installer keeps no floating licence checked out
        FloatingLicenseClient.releaseAll();
        try {
            GlobalSettings.getInstance().save();
        } catch (Exception e) {
            // failures here do not affect the validation result
        }
        return validateAndSave;
    }
}

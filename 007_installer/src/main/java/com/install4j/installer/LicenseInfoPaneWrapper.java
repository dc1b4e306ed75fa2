package com.install4j.installer;

import com.welneria.internal.f.a;
import com.install4j.Install4JApplication;
import com.install4j.api.UiUtil;
import com.install4j.config.b.r;
import com.install4j.config.h;

import java.io.File;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private r licenseInfoPane;

    public LicenseInfoPaneWrapper(File resourceFile) {
        System.setProperty("ejt.autoEvalShow", "true");
        System.setProperty("install4j.installer", "true");
        Install4JApplication.b(resourceFile);
        licenseInfoPane = new r(UiUtil.getParentWindow()) {
            // Always false for this wrapper, whatever the superclass returns.
            @Override
            protected boolean isRemoteCheckoutVisible() {
                return false;
            }
        };
    }

    public JComponent getLicenseInfoPane() {
        return licenseInfoPane;
    }

    /**
     * Returns only the outcome of validateAndSave. The calls after it run even when that outcome
     * is false, and an exception from the last call never reaches the caller.
     */
    public boolean validate() {
        final boolean userHasChosenLicense = licenseInfoPane.validateAndSave();
        a.g();

        try {
            h.O().A();
        } catch (Exception ex) {
            // failures here do not change the validation result
        }

        return userHasChosenLicense;
    }
}

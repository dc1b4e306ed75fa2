package com.install4j.installer;

import com.welneria.internal.h.d;
import com.install4j.Install4JApplication;
import com.install4j.api.UiUtil;
import com.install4j.config.b.s;
import com.install4j.config.j;

import java.io.File;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private s licensePane;

    public LicenseInfoPaneWrapper(File ejtDir) {
        // Both properties are set before a(ejtDir) runs and before the pane is built.
        System.setProperty("ejt.autoEvalShow", "true");
        System.setProperty("install4j.installer", "true");
        Install4JApplication.a(ejtDir);
        licensePane = new s(UiUtil.getParentWindow()) {
            @Override
            protected boolean isRemoteCheckoutVisible() {
                return false;
            }
        };
    }

    public JComponent getLicenseInfoPane() {
        return licensePane;
    }

    public boolean validate() {
        boolean validateAndSave = licensePane.validateAndSave();
        // Runs whether or not validateAndSave succeeded, as does the call below.
        d.g();
        try {
            j.Q().C();
        } catch (Exception e) {
            // failures here do not affect the validation result
        }
        return validateAndSave;
    }
}

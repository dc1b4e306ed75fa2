package com.install4j.installer;

import com.welneria.internal.f.a;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.config.b.o;
import com.install4j.config.h;

import java.io.File;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
    private o licenseInfoPane;

    /**
     * Sets JVM-wide system properties as a side effect; they remain for the rest of the process
     * and are in place before the pane is built.
     */
    public LicenseInfoPaneWrapper(File file) {
        System.setProperty("ejt.autoEvalShow", "true");
        System.setProperty("install4j.installer", "true");
        Install4JApplication.b(file);
        this.licenseInfoPane = new o(Util.getParentWindow());
    }

    public JComponent getLicenseInfoPane() {
        // Returns the same pane instance that validate() checks.
        return this.licenseInfoPane;
    }

    public boolean validate() {
        // The result is captured first; nothing after it changes what is returned.
        boolean valid = this.licenseInfoPane.f();
        a.f();

        // Failures here do not affect the validation result
        try {
            h.K().C();
        } catch (Exception ignored) {}

        return valid;
    }
}

package com.install4j.installer;

import com.welneria.internal.f.a;
import com.install4j.Install4JApplication;
import com.install4j.api.UiUtil;
import com.install4j.config.b.o;
import com.install4j.config.h;

import java.io.File;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
  private o licenseInfoPane;

  public LicenseInfoPaneWrapper(File prefsDir) {
    // These properties are set before the pane is constructed, so they already hold when it
    // starts.
    System.setProperty("ejt.autoEvalShow", "true");
    System.setProperty("install4j.installer", "true");
    Install4JApplication.b(prefsDir);
    licenseInfoPane = new o(UiUtil.getParentWindow()) {
      @Override
      protected boolean isRemoteCheckoutVisible() {
        return false;
      }
    };
  }

  public JComponent getLicenseInfoPane() {
    return licenseInfoPane;
  }

  public boolean validate() {
    boolean saved = licenseInfoPane.validateAndSave();
    a.f();
    // Any exception from this call is swallowed, so the returned result depends only on
    // validateAndSave.
    try {
      h.I().v();
    } catch (Exception e) {
      // ignore
    }
    return saved;
  }
}

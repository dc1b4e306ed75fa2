package com.install4j.config.options;

import java.awt.Window;

/**
 * The licence page of the program's own installer: the activation page, filled from the global
 * settings' licence when it is created.
 */
public class LicenseInfoPane extends EditionSelectionPanel {
    public LicenseInfoPane(Window parent) {
        super(parent);
        initValues();
    }

    /**
     * Activates what the user entered into the global settings' licence; false (after telling the
     * user why) if it was refused. Writing the settings file is left to the caller.
     */
    public boolean validateAndSave() {
        return commit();
    }
}

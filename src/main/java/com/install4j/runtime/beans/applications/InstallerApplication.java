package com.install4j.runtime.beans.applications;

import com.install4j.gui.views.installer.configtree.GenericApplicationWithPath;

/**
 * The installer application bean.
 */
public class InstallerApplication extends GenericApplicationWithPath {
    private boolean suppressProgressDialog;
    private String arguments = "";

    /**
     * If set, no progress dialog is shown while the installer is unpacked.
     */
    public boolean isSuppressProgressDialog() {
        return suppressProgressDialog;
    }

    public void setSuppressProgressDialog(boolean suppressProgressDialog) {
        this.suppressProgressDialog = suppressProgressDialog;
    }

    /**
     * Arguments passed to the installer on every start.
     */
    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }
}

package com.install4j.gui.views.installer.configtree;

import com.install4j.api.beans.ExternalFile;

import java.io.Serializable;

/**
 * The properties every application bean has. Instantiated on its own, it stands for "any
 * application" in the generated help topics; the real application beans extend it.
 */
public class GenericApplication implements Serializable {
    private boolean useCustomIcon;
    private ExternalFile[] customIconImageFiles = new ExternalFile[0];

    public boolean isUseCustomIcon() {
        return useCustomIcon;
    }

    public void setUseCustomIcon(boolean useCustomIcon) {
        this.useCustomIcon = useCustomIcon;
    }

    /**
     * Image files of several sizes from which the icon is built.
     */
    public ExternalFile[] getCustomIconImageFiles() {
        return customIconImageFiles;
    }

    public void setCustomIconImageFiles(ExternalFile[] customIconImageFiles) {
        this.customIconImageFiles = customIconImageFiles;
    }
}

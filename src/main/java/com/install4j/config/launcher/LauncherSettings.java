package com.install4j.config.launcher;

/**
 * Settings of the application a launcher starts that are not part of its executable: the VM
 * parameters added in front of the launcher's own.
 */
public class LauncherSettings {
    private String vmParameters = "";

    public LauncherSettings() {
    }

    public LauncherSettings(String vmParameters) {
        this.vmParameters = vmParameters == null ? "" : vmParameters;
    }

    public String getVmParameters() {
        return vmParameters;
    }

    public void setVmParameters(String vmParameters) {
        this.vmParameters = vmParameters == null ? "" : vmParameters;
    }

    public void copyFrom(LauncherSettings other) {
        vmParameters = other.vmParameters;
    }
}

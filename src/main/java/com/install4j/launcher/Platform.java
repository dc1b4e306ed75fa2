package com.install4j.launcher;

/**
 * The platforms whose media files are code signed. Each names the command line option and the
 * Gradle property that supply its key store password to unattended builds.
 */
public enum Platform {
    WINDOWS("Windows", "--win-keystore-password", "winKeystorePassword"),
    MACOS("macOS", "--mac-keystore-password", "macKeystorePassword");

    private final String name;
    private final String commandLineOption;
    private final String gradlePropertyName;

    Platform(String name, String commandLineOption, String gradlePropertyName) {
        this.name = name;
        this.commandLineOption = commandLineOption;
        this.gradlePropertyName = gradlePropertyName;
    }

    public String getName() {
        return name;
    }

    public String getCommandLineOption() {
        return commandLineOption;
    }

    public String getGradlePropertyName() {
        return gradlePropertyName;
    }
}

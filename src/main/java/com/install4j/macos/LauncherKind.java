package com.install4j.macos;

/**
 * What an application bundle starts: the installed application or an installer. The bundle
 * identifier differs between the two.
 */
public enum LauncherKind {
    LAUNCHER,
    INSTALLER
}

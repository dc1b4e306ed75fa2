package com.install4j.runtime.installer.platform.unix;

/**
 * A freedesktop.org desktop entry that puts a launcher into the application menu.
 */
public class DesktopFile extends UnixConfigFile {
    public DesktopFile(String name, String exec) {
        super("Desktop Entry");
        addToMain("Type", "Application");
        addToMain("Name", name);
        addToMain("Exec", exec);
        addToMain("Terminal", "false");
    }
}

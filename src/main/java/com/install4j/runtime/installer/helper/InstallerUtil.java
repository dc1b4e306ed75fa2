package com.install4j.runtime.installer.helper;

import com.install4j.Install4JApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Start-up work of the command-line programs.
 */
public class InstallerUtil {
    private static final String PROPERTY_PREFIX = "-D";

    /**
     * Applies the {@code -Dname=value} lines of the program's VM options file as system
     * properties. A property already given on the command line is kept; other lines are for the
     * launcher and are skipped.
     */
    public static void setStartupVmParameters() {
        File file = new File(Install4JApplication.getVmOptionsLocation());
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.startsWith(PROPERTY_PREFIX) && equals > PROPERTY_PREFIX.length()) {
                    String name = line.substring(PROPERTY_PREFIX.length(), equals);
                    if (System.getProperty(name) == null) {
                        System.setProperty(name, line.substring(equals + 1));
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e.getMessage());
        }
    }
}

/*
 * Returns the current user's home directory as a File, built from the user.home system property.
 */
package com.welneria.internal.util;

import java.io.File;

/**
 * Directories of the current user.
 */
public final class UserDirectories {
    private UserDirectories() {
    }

    public static File getHomeDirectory() {
        return new File(System.getProperty("user.home"));
    }
}

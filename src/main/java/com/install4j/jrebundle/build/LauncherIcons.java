package com.install4j.jrebundle.build;

import com.install4j.config.launcher.LauncherVariant;
import com.melmedor.launcher.ExecutableSettings;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The icons of launchers.
 */
public final class LauncherIcons {
    private LauncherIcons() {
    }

    /**
     * The launcher's icon if it is a PNG image that exists; null otherwise.
     */
    @Nullable
    public static File getPngIcon(LauncherVariant variant) {
        ExecutableSettings executable = variant.getLauncherConfig().getExecutable();
        if (!executable.isIconEnabled()) {
            return null;
        }
        File icon = new File(executable.getIconFile(true));
        return icon.isFile() && icon.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? icon : null;
    }
}

package com.melmedor.config;

import com.welneria.common.editor.settings.CommonSettings;

/**
 * Gives framework components that are shared between products, such as the code editor, access to
 * the user settings of the running product.
 */
public final class SettingsRegistry {
    private static volatile CommonSettings settings;

    private SettingsRegistry() {
    }

    /**
     * Replaces any earlier registration.
     */
    public static void register(CommonSettings commonSettings) {
        settings = commonSettings;
    }

    /**
     * The registered settings, null before the product has loaded them.
     */
    public static CommonSettings getSettings() {
        return settings;
    }
}

package com.melmedor.config;

/**
 * The config of a ConfigStore was set, either to another config (new or loaded) or again to the
 * same one, for example after it was saved to a new file.
 */
public class ConfigChange {
    private final ConfigRoot oldConfig;
    private final ConfigRoot newConfig;

    public ConfigChange(ConfigRoot oldConfig, ConfigRoot newConfig) {
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    /**
     * True if the values shown for the config must be read again because it is another config.
     */
    public boolean requiresRefresh() {
        return oldConfig != newConfig;
    }
}

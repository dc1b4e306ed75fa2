package com.melmedor.config;

/**
 * Told when the config of a ConfigStore is set.
 */
public interface ConfigListener {
    void configChanged(ConfigChange change);
}

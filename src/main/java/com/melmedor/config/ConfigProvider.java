package com.melmedor.config;

/**
 * Gives access to the config that new entries are created in.
 */
public interface ConfigProvider {
    ConfigRoot getBaseConfig();
}

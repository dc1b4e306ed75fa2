package com.melmedor;

import com.melmedor.config.ConfigChange;
import com.melmedor.config.ConfigListener;
import com.melmedor.config.ConfigRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the config being edited and whether it has unsaved changes, and tells listeners when a
 * config is set.
 */
public class ConfigStore {
    private final List<ConfigListener> listeners = new ArrayList<>();
    private ConfigRoot config;
    private boolean modified;

    public ConfigRoot getConfig() {
        return config;
    }

    /**
     * Makes config the edited config without unsaved changes; setting the same config again, for
     * example after saving it, only clears the modified flag.
     */
    public void setConfig(ConfigRoot config) {
        ConfigChange change = new ConfigChange(this.config, config);
        this.config = config;
        modified = false;
        for (ConfigListener listener : new ArrayList<>(listeners)) {
            listener.configChanged(change);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }
}

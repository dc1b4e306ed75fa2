package com.welneria.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * On/off preferences of the user interface, by key.
 */
public class Preferences {
    private final Map<String, Boolean> values = new HashMap<>();

    /**
     * The stored value, or defaultValue if the key was never set.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }
}

package com.install4j.config;

/**
 * Notified when a global display setting changes.
 */
public interface ChangeListener {
    /**
     * Bean IDs were switched on or off in the display.
     */
    void showIdsChanged();
}

package com.install4j.gui.views.common.editing.tree.clipboard;

import com.install4j.config.beans.BeanConfig;

/**
 * A copied config waiting to be pasted. Paste targets insert copies of it, so one entry can be
 * pasted more than once.
 */
public class ClipboardEntry {
    private final BeanConfig<?> config;

    public ClipboardEntry(BeanConfig<?> config) {
        this.config = config;
    }

    public BeanConfig<?> getConfig() {
        return config;
    }
}

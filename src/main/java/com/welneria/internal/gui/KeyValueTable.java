package com.welneria.internal.gui;

/**
 * Key/value tables edit rows that implement {@link Entry}.
 */
public final class KeyValueTable {
    private KeyValueTable() {
    }

    /**
     * One editable row: a key and its value.
     */
    public interface Entry {
        String getKey();

        void setKey(String key);

        String getValue();

        void setValue(String value);
    }
}

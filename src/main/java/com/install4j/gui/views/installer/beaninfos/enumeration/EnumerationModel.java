package com.install4j.gui.views.installer.beaninfos.enumeration;

import com.install4j.api.beaninfo.EnumerationMapEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The values offered for an enumerated property, each with the name shown for it.
 */
public class EnumerationModel {
    private final List<EnumerationMapEntry> entries = new ArrayList<>();

    /**
     * With null values, the constants of an enum type are offered, named by toString; other types
     * get no entries.
     */
    public EnumerationModel(Class<?> type, Object[] values) {
        Object[] offered = values != null ? values : type.getEnumConstants();
        if (offered != null) {
            for (Object value : offered) {
                entries.add(new EnumerationMapEntry(value, String.valueOf(value)));
            }
        }
    }

    public List<EnumerationMapEntry> getEnumerationMapEntries() {
        return entries;
    }
}

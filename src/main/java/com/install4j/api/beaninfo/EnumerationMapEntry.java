package com.install4j.api.beaninfo;

/**
 * One selectable value of an enumerated property together with the name shown for it.
 */
public class EnumerationMapEntry {
    private final Object object;
    private final String name;

    public EnumerationMapEntry(Object object, String name) {
        this.object = object;
        this.name = name;
    }

    public Object getObject() {
        return object;
    }

    public String getName() {
        return name;
    }
}

package com.install4j.api.beaninfo;

/**
 * A named parameter that a script property passes to its script.
 */
public class ScriptParameter {
    private final String name;
    private final Class<?> type;

    public ScriptParameter(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }
}

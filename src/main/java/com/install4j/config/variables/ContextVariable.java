package com.install4j.config.variables;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A predefined installer runtime variable. By default it is available on all platforms and holds a
 * string.
 */
public class ContextVariable extends VariableDescriptor {
    private Set<VariablePlatform> platforms = Collections.unmodifiableSet(EnumSet.allOf(VariablePlatform.class));
    private Class<?> type = String.class;

    public ContextVariable(String name, String description, String category) {
        super(name, description, category);
    }

    /**
     * Restricts the variable to the given platforms and returns this variable.
     */
    public ContextVariable withPlatforms(Set<VariablePlatform> platforms) {
        this.platforms = Collections.unmodifiableSet(EnumSet.copyOf(platforms));
        return this;
    }

    /**
     * Sets the type of the variable's value and returns this variable.
     */
    public ContextVariable withType(Class<?> type) {
        this.type = type;
        return this;
    }

    public Set<VariablePlatform> getPlatforms() {
        return platforms;
    }

    public Class<?> getType() {
        return type;
    }
}

/*
 * Immutable name, description and category of a predefined variable, handed out through
 * VariableInfo. The two-argument constructor gives an empty category. toString returns only the
 * name, so lists and combo boxes show the bare name.
 */
package com.install4j.config.variables;

/**
 * A predefined variable with its description and category.
 */
public class VariableDescriptor implements VariableInfo {
    private final String name;
    private final String description;
    private final String category;

    public VariableDescriptor(String name, String description) {
        this(name, description, "");
    }

    public VariableDescriptor(String name, String description, String category) {
        this.name = name;
        this.description = description;
        this.category = category;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return name;
    }
}

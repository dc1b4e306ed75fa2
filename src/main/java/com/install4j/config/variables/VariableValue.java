package com.install4j.config.variables;

/**
 * A compiler variable of a project, or an override of one given for a build. The value is kept
 * raw and may itself contain variable references.
 */
public class VariableValue implements VariableInfo {
    private String name;
    private String value;
    private String description = "";

    public VariableValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

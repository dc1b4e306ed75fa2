package com.install4j.config.beans;

/**
 * Which properties of a bean an external parametrization covers.
 */
public enum ParametrizationMode {
    ALL("All properties", false),
    INCLUDE("Include selected properties", true),
    EXCLUDE("Exclude selected properties", true);

    private final String displayName;
    private final boolean propertyListUsed;

    ParametrizationMode(String displayName, boolean propertyListUsed) {
        this.displayName = displayName;
        this.propertyListUsed = propertyListUsed;
    }

    /**
     * True for the modes that include or exclude a list of property names.
     */
    public boolean isPropertyListUsed() {
        return propertyListUsed;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

package com.install4j.config.variables;

/**
 * A variable as offered to the user: its name, a description and the category it is listed under.
 */
public interface VariableInfo {
    String getName();

    String getDescription();

    /**
     * The group the variable is listed under; empty if none.
     */
    String getCategory();
}

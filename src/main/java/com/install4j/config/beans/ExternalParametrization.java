/*
 * Holds the external parametrization settings of one bean: an on/off flag, a name, a mode and a
 * selected list of property names, kept apart from the fixed list of default names. The copy
 * constructor copies both lists, so editing either list of the copy leaves the original's lists
 * untouched.
 */
package com.install4j.config.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether and which properties of a bean can be set from outside its form, and the name under
 * which they are offered.
 */
public class ExternalParametrization {
    public static final ParametrizationMode DEFAULT_MODE = ParametrizationMode.ALL;

    private final List<String> defaultPropertyNames;
    private boolean useExternalParametrization;
    private String name = "";
    private ParametrizationMode mode = DEFAULT_MODE;
    private List<String> propertyNames;

    /**
     * The default names are the bean's properties; the selection starts with all of them.
     */
    public ExternalParametrization(List<String> defaultPropertyNames) {
        // Both lists are copied from the argument, so later changes to the caller's list don't
        // reach this object and the two fields never start out sharing a list.
        this.defaultPropertyNames = new ArrayList<>(defaultPropertyNames);
        propertyNames = new ArrayList<>(defaultPropertyNames);
    }

    public ExternalParametrization(ExternalParametrization other) {
        defaultPropertyNames = new ArrayList<>(other.defaultPropertyNames);
        useExternalParametrization = other.useExternalParametrization;
        name = other.name;
        mode = other.mode;
        propertyNames = new ArrayList<>(other.propertyNames);
    }

    public boolean isUseExternalParametrization() {
        return useExternalParametrization;
    }

    public void setUseExternalParametrization(boolean useExternalParametrization) {
        this.useExternalParametrization = useExternalParametrization;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParametrizationMode getMode() {
        return mode;
    }

    public void setMode(ParametrizationMode mode) {
        this.mode = mode;
    }

    public List<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(List<String> propertyNames) {
        // Stores the given list itself, not a copy, so the caller's list and getPropertyNames
        // return the same object afterwards.
        this.propertyNames = propertyNames;
    }

    public List<String> getDefaultPropertyNames() {
        return defaultPropertyNames;
    }
}

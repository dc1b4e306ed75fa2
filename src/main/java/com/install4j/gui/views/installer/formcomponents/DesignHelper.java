/*
 * Holds four texts, fixed at construction, that a kind of form container shows for the external
 * parametrization of its form components. There is a display name and a description for the
 * parametrization itself, and a display name and a description for its name.
 */
package com.install4j.gui.views.installer.formcomponents;

/**
 * The texts a kind of form container shows for the external parametrization of its form
 * components.
 */
public class DesignHelper {
    private final String parametrizationDisplayName;
    private final String parametrizationDescription;
    private final String nameDisplayName;
    private final String nameDescription;

    /**
     * The texts are stored as given, and the getters return them unchanged.
     */
    public DesignHelper(String parametrizationDisplayName, String parametrizationDescription, String nameDisplayName, String nameDescription) {
        this.parametrizationDisplayName = parametrizationDisplayName;
        this.parametrizationDescription = parametrizationDescription;
        this.nameDisplayName = nameDisplayName;
        this.nameDescription = nameDescription;
    }

    public String getParametrizationDisplayName() {
        return parametrizationDisplayName;
    }

    public String getParametrizationDescription() {
        return parametrizationDescription;
    }

    public String getNameDisplayName() {
        return nameDisplayName;
    }

    public String getNameDescription() {
        return nameDescription;
    }
}

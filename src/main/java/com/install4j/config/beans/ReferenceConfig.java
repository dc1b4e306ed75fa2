package com.install4j.config.beans;

import com.install4j.config.Project;

/**
 * Stands in the tree for another config, named by its ID, so the same config can be used in
 * several places.
 */
public class ReferenceConfig extends ConfigBean {
    private final ConfigType type;
    private String reference;

    public ReferenceConfig(Project project, ConfigType type, String reference) {
        super(project);
        this.type = type;
        this.reference = reference;
    }

    @Override
    public ConfigType getType() {
        return type;
    }

    /**
     * The ID of the referenced config.
     */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        return "Reference to " + reference;
    }
}

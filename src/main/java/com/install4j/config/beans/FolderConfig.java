package com.install4j.config.beans;

import com.install4j.config.Project;

/**
 * A named folder that sorts configs of one type in the tree. Folders are not counted as items.
 */
public class FolderConfig extends ConfigBean {
    private final ConfigType contentType;
    private String name;

    public FolderConfig(Project project, ConfigType contentType, String name) {
        super(project);
        this.contentType = contentType;
        this.name = name;
    }

    /**
     * The type of the configs in the folder.
     */
    @Override
    public ConfigType getType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

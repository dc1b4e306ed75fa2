package com.install4j.config.executable;

import java.io.Serializable;

/**
 * Executable settings of a media file that is configured as a bean, stored in the project with the
 * bean's other properties.
 */
public class ExecutableBean implements Serializable {
    private String extraOptions = "";

    /**
     * Further launcher options, written into the generated executable.
     */
    public String getExtraOptions() {
        return extraOptions;
    }

    public void setExtraOptions(String extraOptions) {
        this.extraOptions = extraOptions;
    }
}

package com.install4j.api.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * A file on the development machine that a bean property refers to. The path is kept as entered,
 * relative paths included, and is resolved against the project when the file is used.
 */
public class ExternalFile implements Serializable {
    private final String path;

    public ExternalFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalFile && Objects.equals(path, ((ExternalFile) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    /**
     * The path, so an empty path reads as an empty value.
     */
    @Override
    public String toString() {
        return path;
    }
}

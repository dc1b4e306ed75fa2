package com.install4j.config.beans;

/**
 * The standard applications of a project. Their configs carry the kind's ID as their ID.
 */
public enum ApplicationKind {
    INSTALL("installer"),
    UNINSTALL("uninstaller");

    private final String id;

    ApplicationKind(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for IDs of other applications.
     */
    public static ApplicationKind forId(String id) {
        for (ApplicationKind kind : values()) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }
}

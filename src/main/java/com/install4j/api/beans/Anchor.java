package com.install4j.api.beans;

/**
 * Where a component or image sits in the space it is given. The display name is what toString
 * returns, so it can be put into help texts.
 */
public enum Anchor {
    NORTHWEST("Northwest"),
    NORTH("North"),
    NORTHEAST("Northeast"),
    WEST("West"),
    CENTER("Center"),
    EAST("East"),
    SOUTHWEST("Southwest"),
    SOUTH("South"),
    SOUTHEAST("Southeast");

    private final String displayName;

    Anchor(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCorner() {
        return this == NORTHWEST || this == NORTHEAST || this == SOUTHWEST || this == SOUTHEAST;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

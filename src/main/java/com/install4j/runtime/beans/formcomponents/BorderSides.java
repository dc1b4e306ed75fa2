package com.install4j.runtime.beans.formcomponents;

import java.io.Serializable;
import java.util.StringJoiner;

/**
 * The sides of a component on which a line border is drawn, as bit flags. All four sides give
 * 0x0f.
 */
public class BorderSides implements Serializable {
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 4;
    public static final int LEFT = 8;

    private static final String[] SIDE_NAMES = {"top", "right", "bottom", "left"};

    private int borderFlags;

    public BorderSides() {
    }

    public BorderSides(int borderFlags) {
        this.borderFlags = borderFlags;
    }

    public int getBorderFlags() {
        return borderFlags;
    }

    public void setBorderFlags(int borderFlags) {
        this.borderFlags = borderFlags;
    }

    /**
     * The set sides separated by semicolons, e.g. "top;bottom".
     */
    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(";");
        for (int i = 0; i < SIDE_NAMES.length; i++) {
            if ((borderFlags & (1 << i)) != 0) {
                joiner.add(SIDE_NAMES[i]);
            }
        }
        return joiner.toString();
    }
}

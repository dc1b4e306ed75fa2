package com.welneria.internal.form;

/**
 * Layout settings that a FormPanel reads when it lays out its rows.
 */
public class FormSettings {
    private int rowGap = 4;

    /**
     * Vertical gap between two rows of a form, in pixels.
     */
    public int getRowGap() {
        return rowGap;
    }

    public void setRowGap(int rowGap) {
        this.rowGap = rowGap;
    }
}

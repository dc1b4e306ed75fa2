package com.welneria.common.selection.model;

/**
 * Which values an editor uses: the defaults of its value set, or values of its own.
 */
public enum SelectedValue {
    DEFAULT,
    CUSTOM
}

package com.welneria.internal.util;

/**
 * How tool bar buttons show their icon.
 */
public enum IconMode {
    LARGE_WITH_TEXT, LARGE, SMALL
}

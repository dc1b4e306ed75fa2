/*
 * Defines a two-constant enum, COMPACT and EXPANDED, with no fields or methods.
 */
package com.welneria.internal.util;

public enum LayoutMode {
    COMPACT, EXPANDED
}

package com.welneria.common.editor.settings;

/**
 * Which problems the code editor marks: all of them, only errors, or none.
 */
public enum ProblemsLevel {
    ALL,
    ERRORS,
    NONE
}

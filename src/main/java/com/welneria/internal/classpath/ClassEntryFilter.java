package com.welneria.internal.classpath;

/**
 * Selects class entries during a class path scan.
 */
public interface ClassEntryFilter {
    boolean accept(ClassEntry entry);
}

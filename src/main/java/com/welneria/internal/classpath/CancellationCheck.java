package com.welneria.internal.classpath;

/**
 * Asked during a class path scan whether to stop.
 */
public interface CancellationCheck {
    boolean isCancelled();
}

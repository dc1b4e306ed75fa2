package com.welneria.internal.license.support;

/**
 * Supplies the context a licence is used in, a short text naming the running program (for example
 * the IDE or the command-line compiler). It is sent along when a floating licence is checked out.
 */
public interface ContextSupplier {
    String getContext();
}

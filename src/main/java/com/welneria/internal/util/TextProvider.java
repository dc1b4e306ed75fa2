package com.welneria.internal.util;

import com.welneria.internal.e.m;

/**
 * Single-method interface, so a lambda or method reference can implement it.
 */
public interface TextProvider {
    @m
    String text();
}

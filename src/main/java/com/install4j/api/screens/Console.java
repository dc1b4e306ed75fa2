package com.install4j.api.screens;

/**
 * Text input and output of an installer running in console mode.
 */
public interface Console {
}

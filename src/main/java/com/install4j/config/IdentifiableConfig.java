package com.install4j.config;

/**
 * A config element that can be referred to by its ID.
 */
public interface IdentifiableConfig {
    String getId();
}

package com.install4j.api.beans;

/**
 * Passed along with a variable replacement to say what happens when a variable cannot be
 * resolved. Replacements that take none use their default handling.
 */
public interface VariableErrorHandlingDescriptor {
}

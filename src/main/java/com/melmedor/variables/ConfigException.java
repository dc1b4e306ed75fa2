package com.melmedor.variables;

/**
 * A value of the project could not be worked out, for example because it refers to an undefined
 * variable.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.install4j.api.context;

/**
 * Thrown by a call that cannot be made from a process running with elevated privileges.
 */
public class NotSupportedInElevationException extends Exception {
}

// A small stand-in for org.gjt.jclasslib.structures.InvalidByteCodeException (jclasslib), written
// from its callers.
package org.gjt.jclasslib.structures;

/**
 * The class file is malformed, or a constant pool entry does not have the expected kind.
 */
public class InvalidByteCodeException extends Exception {
    public InvalidByteCodeException(String message) {
        super(message);
    }

    public InvalidByteCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}

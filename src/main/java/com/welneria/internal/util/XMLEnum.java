package com.welneria.internal.util;

/**
 * An enum stored in project files under its own XML value instead of its constant name.
 */
public interface XMLEnum {
    /**
     * The string that represents this constant in XML.
     */
    String getXMLValue();

    /**
     * All constants of the enum, the candidates when a stored XML value is read back.
     */
    Enum[] getXMLEnums();
}

package com.welneria.internal.xml;

/**
 * How XML written by java.beans.XMLEncoder is treated. NONE keeps it exactly as written; FULL
 * drops the java wrapper and expands references, so each object element can be read on its own.
 */
public enum XmlEncodingType {
    NONE,
    FULL
}

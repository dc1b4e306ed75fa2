/*
 * Lists the three sources of the Windows signing key. Each constant carries a description that
 * toString returns for display and a lowercase value used for XML through the XMLEnum contract.
 */
package com.install4j.config.options;

import com.welneria.internal.util.XMLEnum;

public enum KeyStoreType implements XMLEnum {
    PKCS12(".pkcs12 or .pfx key store file", "pkcs12"),
    PKCS11("Hardware security module with PKCS #11 library", "pkcs11"),
    WINDOWS("Windows keystore", "windows");

    private String description;
    private String xmlValue;

    KeyStoreType(String description, String xmlValue) {
        this.description = description;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public KeyStoreType[] getValues() {
        return KeyStoreType.values();
    }

    public String toString() {
        return description;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}

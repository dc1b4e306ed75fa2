package com.install4j.config.options;

import com.welneria.internal.util.XMLEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A predefined set of JDK modules for a JRE bundle: a minimum set that the runtime needs, a typical
 * JRE, or all modules of the JDK.
 */
public enum ModuleSet implements XMLEnum {
    MIN("min", "Minimum set of modules", "java.base", "java.desktop", "java.logging", "java.prefs", "java.datatransfer", "java.xml", "jdk.unsupported"),
    JRE("jre", "Modules of a typical JRE",
            "java.base", "java.compiler", "java.datatransfer", "java.desktop", "java.instrument", "java.logging",
            "java.management", "java.management.rmi", "java.naming", "java.net.http", "java.prefs", "java.rmi",
            "java.scripting", "java.se", "java.security.jgss", "java.security.sasl", "java.smartcardio", "java.sql",
            "java.sql.rowset", "java.transaction.xa", "java.xml", "java.xml.crypto", "jdk.accessibility",
            "jdk.charsets", "jdk.crypto.cryptoki", "jdk.crypto.ec", "jdk.crypto.mscapi", "jdk.dynalink",
            "jdk.httpserver", "jdk.jsobject", "jdk.localedata", "jdk.management", "jdk.naming.dns", "jdk.naming.rmi",
            "jdk.net", "jdk.security.auth", "jdk.security.jgss", "jdk.unsupported", "jdk.xml.dom", "jdk.zipfs"),
    /**
     * Contains every module name.
     */
    ALL("all", "All modules");

    private final String id;
    private final String description;
    private final Set<String> modules;

    ModuleSet(String id, String description, String... modules) {
        this.id = id;
        this.description = description;
        this.modules = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(modules)));
    }

    public String getId() {
        return id;
    }

    /**
     * True if the module belongs to this set; ALL contains every module.
     */
    public boolean contains(String moduleName) {
        return this == ALL || modules.contains(moduleName);
    }

    /**
     * The set with the given id, null for an unknown id.
     */
    public static ModuleSet fromName(String name) {
        for (ModuleSet moduleSet : values()) {
            if (moduleSet.id.equals(name)) {
                return moduleSet;
            }
        }
        return null;
    }

    @Override
    public String getXMLValue() {
        return id;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }

    @Override
    public String toString() {
        return description;
    }
}

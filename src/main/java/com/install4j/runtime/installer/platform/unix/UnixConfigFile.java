package com.install4j.runtime.installer.platform.unix;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration file of the Linux desktop or service manager: named sections of key=value
 * lines. The main section comes first; added content is appended as written.
 */
public abstract class UnixConfigFile {
    private final String mainSection;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final List<String> content = new ArrayList<>();

    protected UnixConfigFile(String mainSection) {
        this.mainSection = mainSection;
        sections.put(mainSection, new LinkedHashMap<>());
    }

    /**
     * Sets a key of the main section; a null value leaves the key out.
     */
    public void addToMain(String key, String value) {
        addToSection(mainSection, key, value);
    }

    protected void addToSection(String section, String key, String value) {
        if (value != null) {
            sections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, value);
        }
    }

    /**
     * Adds user-written lines after the generated ones. A key=value line for a key that is
     * already set replaces the generated value.
     */
    public void addContent(String text) {
        if (text == null) {
            return;
        }
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && sections.get(mainSection).containsKey(trimmed.substring(0, eq).trim())) {
                sections.get(mainSection).put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            } else if (!trimmed.isEmpty()) {
                content.add(line);
            }
        }
    }

    public void print(PrintWriter writer) {
        boolean first = true;
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            if (!first) {
                writer.println();
            }
            first = false;
            writer.println("[" + section.getKey() + "]");
            for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                writer.println(entry.getKey() + "=" + entry.getValue());
            }
        }
        for (String line : content) {
            writer.println(line);
        }
    }
}

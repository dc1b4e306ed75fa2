package com.melmedor.config;

import com.melmedor.config.format.XmlValues;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The single values and string lists of a config, keyed "group.name". In XML each group is an
 * element, each value an attribute of it and each list a child element with one entry per string.
 * Only values that were set are stored; the caller supplies the defaults.
 */
public class ConfigModel extends XmlValues {
    private final Map<String, String> values = new TreeMap<>();
    private final Map<String, List<String>> lists = new TreeMap<>();

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    /**
     * Returns true if the stored value changed.
     */
    public boolean set(String key, String value) {
        return !value.equals(values.put(key, value));
    }

    /**
     * The live list for key; an unknown key gets a new empty list.
     */
    public List<String> getList(String key) {
        return lists.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public void write(Element element) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            groupElement(element, entry.getKey()).setAttribute(name(entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
            writeList(groupElement(element, entry.getKey()), name(entry.getKey()), entry.getValue(), null);
        }
    }

    /**
     * Replaces the values by those in element; lists that element does not hold are kept.
     */
    public void read(Element element) {
        values.clear();
        for (Element group : element.getChildren()) {
            group.getAttributes().forEach(attribute -> values.put(group.getName() + "." + attribute.getName(), attribute.getValue()));
            for (Element list : group.getChildren()) {
                readList(group, list.getName(), getList(group.getName() + "." + list.getName()));
            }
        }
    }

    private static Element groupElement(Element element, String key) {
        String group = key.substring(0, key.indexOf('.'));
        Element groupElement = element.getChild(group);
        if (groupElement == null) {
            groupElement = new Element(group);
            element.addContent(groupElement);
        }
        return groupElement;
    }

    private static String name(String key) {
        return key.substring(key.indexOf('.') + 1);
    }
}

/*
 * Keeps the project's components in a list, finds them by ID, and writes or reads them as children
 * of a "components" element. Writing asks each component to add its own "component" element, then
 * hands the container to addChildIfNotEmpty. Reading clears the list first, picks the class of
 * each entry from its selectable attribute, and then lets the entry read itself.
 */
package com.install4j.config.component;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The installation components of a project, stored as one "components" element. A component
 * element with selectable="true" is read as a SelectableComponent.
 */
public class ComponentRegistry extends ConfigBean {
    private static final String ELEMENT = "components";
    private final List<ComponentDefinition> components = new ArrayList<>();

    public ComponentRegistry(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The live list of components in project order.
     */
    public List<ComponentDefinition> getComponents() {
        return components;
    }

    /**
     * The component with the given ID, null if there is none.
     */
    public ComponentDefinition getComponent(String id) {
        for (ComponentDefinition component : components) {
            // Linear scan; with duplicate IDs, the first in list order is returned.
            if (component.getId().equals(id)) {
                return component;
            }
        }
        return null;
    }

    public List<String> getComponentIds() {
        List<String> ids = new ArrayList<>();
        for (ComponentDefinition component : components) {
            ids.add(component.getId());
        }
        return ids;
    }

    @Override
    public void writeXml(Element element) {
        Element componentsElement = new Element(ELEMENT);
        for (ComponentDefinition component : components) {
            component.writeXml(componentsElement);
        }
        addChildIfNotEmpty(componentsElement, element);
    }

    @Override
    public void readXml(Element element) {
        // Cleared before reading, so an absent "components" element leaves the registry empty
        // rather than keeping old entries.
        components.clear();
        Element componentsElement = element.getChild(ELEMENT);
        if (componentsElement != null) {
            for (Element componentElement : componentsElement.getChildren(ComponentDefinition.ELEMENT)) {
                // selectable defaults to false, so an element without it becomes a plain
                // ComponentDefinition.
                ComponentDefinition component = readBoolean(componentElement, ComponentDefinition.SELECTABLE, false)
                        ? new SelectableComponent(getProjectContext()) : new ComponentDefinition(getProjectContext());
                component.readXml(componentElement);
                components.add(component);
            }
        }
    }
}

/*
 * Turns an installer config tree into nested config elements and back. write stores a config's
 * type, ID, optional custom ID, enabled flag and fixed name as attributes, its bean as encoded
 * content under serializedBean and a ticked external parametrization under
 * externalParametrization, then recurses into the children of a container config. read reverses
 * each step: it rebuilds a wrapper element that the shared decoder accepts, lets create choose the
 * config class by type, and restores the attributes with the same defaults that write leaves out.
 * Both methods recurse depth first, so children keep their element order.
 */
package com.install4j.config;

import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.screens.Screen;
import com.install4j.config.beans.ActionConfig;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigType;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.config.beans.ExternalParametrization;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.FormComponentGroupConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.config.beans.ParametrizationMode;
import com.install4j.config.beans.ScreenConfig;
import com.install4j.config.beans.StyleConfig;
import com.install4j.config.serialization.BasePersistenceEncoder;
import com.install4j.config.serialization.BeanEncoder;
import com.install4j.gui.views.installer.configtree.GenericApplication;
import com.install4j.runtime.beans.groups.FormComponentGroup;
import com.install4j.runtime.beans.groups.Group;
import com.install4j.runtime.beans.styles.FormStyle;

import org.jdom2.Element;

import java.io.IOException;
import java.util.stream.Collectors;

/**
 * Writes the configs of the installer part of a project (applications, screens, actions, groups,
 * form components, styles) as "config" elements and creates them again from those. The bean of a
 * config is stored with java.beans.XMLEncoder inside a "serializedBean" element, a ticked external
 * parametrization in an "externalParametrization" element, the child configs in nested config
 * elements.
 */
class BeanConfigXml {
    /**
     * Package-visible because config elements nest. read picks children by this name, which skips
     * the serializedBean and externalParametrization siblings.
     */
    static final String CONFIG = "config";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String CUSTOM_ID = "customId";
    private static final String ENABLED = "enabled";
    private static final String NAME = "name";
    private static final String BEAN_CLASS = "beanClass";
    private static final String SERIALIZED_BEAN = "serializedBean";
    private static final String EXTERNAL_PARAMETRIZATION = "externalParametrization";
    private static final String MODE = "mode";
    private static final String PROPERTY = "property";

    /**
     * Handed to every config that create builds.
     */
    private final Project project;
    /**
     * Reads beans; a bean is written by the BeanEncoder of its config, which exists only once the
     * bean has been read.
     */
    private final BasePersistenceEncoder encoder = new BasePersistenceEncoder(true);

    BeanConfigXml(Project project) {
        this.project = project;
    }

    /**
     * An attribute is left out when it equals the value read falls back to: customId when empty,
     * enabled when true, and name when the fixed name is empty.
     */
    Element write(BeanConfig<?> config) throws IOException {
        Element element = new Element(CONFIG);
        element.setAttribute(TYPE, config.getType().name());
        element.setAttribute(ID, config.getId());
        if (!config.getCustomId().isEmpty()) {
            element.setAttribute(CUSTOM_ID, config.getCustomId());
        }
        if (!config.isEnabled()) {
            element.setAttribute(ENABLED, "false");
        }
        if (!config.getFixedName(false).isEmpty()) {
            element.setAttribute(NAME, config.getFixedName(false));
        }
        Object bean = config.getBean();
        element.setAttribute(BEAN_CLASS, bean.getClass().getName());
        // The children of the BeanEncoder result are detached with removeContent and moved under
        // serializedBean. The wrapper itself is dropped, and its class is kept only through the
        // beanClass attribute above, which read uses to rebuild it.
        element.addContent(new Element(SERIALIZED_BEAN).addContent(new BeanEncoder(config, true).encode(bean).removeContent()));
        ExternalParametrization parametrization = config.getExternalParametrization();
        // Only a ticked parametrization is written. On reading, the mere presence of this element
        // switches it on again.
        if (parametrization.isUseExternalParametrization()) {
            Element external = new Element(EXTERNAL_PARAMETRIZATION).setAttribute(NAME, parametrization.getName()).setAttribute(MODE, parametrization.getMode().name());
            for (String propertyName : parametrization.getPropertyNames()) {
                external.addContent(new Element(PROPERTY).setText(propertyName));
            }
            element.addContent(external);
        }
        // Children are written after the bean and parametrization elements, in list order.
        if (config instanceof ContainerConfig) {
            for (BeanConfig<?> child : ((ContainerConfig) config).getBeanConfigs()) {
                element.addContent(write(child));
            }
        }
        return element;
    }

    /**
     * Creates the config with its children; the config keeps its stored ID.
     */
    BeanConfig<?> read(Element element) throws IOException {
        // Rebuilds a wrapper named object with a class attribute taken from beanClass, holding a
        // copy of the stored content, in the form the decoder reads.
        Element object = new Element("object").setAttribute("class", element.getAttributeValue(BEAN_CLASS));
        Element serializedBean = element.getChild(SERIALIZED_BEAN);
        // Without serializedBean the wrapper stays empty and the bean is decoded from its class
        // alone.
        if (serializedBean != null) {
            object.addContent(serializedBean.cloneContent());
        }
        Object bean = encoder.decode(object);
        // ConfigType.valueOf throws IllegalArgumentException for an unknown type name and
        // NullPointerException when the type attribute is missing.
        BeanConfig<?> config = create(ConfigType.valueOf(element.getAttributeValue(TYPE)), bean);
        // A missing id attribute keeps the ID that the new config already has.
        config.setId(element.getAttributeValue(ID, config.getId()));
        config.setCustomId(element.getAttributeValue(CUSTOM_ID, ""));
        // A missing enabled attribute reads as true, matching write, which only ever stores false.
        config.setEnabled(Boolean.parseBoolean(element.getAttributeValue(ENABLED, "true")));
        config.setFixedName(element.getAttributeValue(NAME, ""));
        Element external = element.getChild(EXTERNAL_PARAMETRIZATION);
        if (external != null) {
            ExternalParametrization parametrization = config.getExternalParametrization();
            parametrization.setUseExternalParametrization(true);
            parametrization.setName(external.getAttributeValue(NAME, ""));
            parametrization.setMode(ParametrizationMode.valueOf(external.getAttributeValue(MODE)));
            // Property names come back in element order.
            parametrization.setPropertyNames(external.getChildren(PROPERTY).stream().map(Element::getText).collect(Collectors.toList()));
        }
        // Only config children are read, and each one is appended to the new container's list.
        if (config instanceof ContainerConfig) {
            for (Element child : element.getChildren(CONFIG)) {
                ((ContainerConfig) config).getBeanConfigs().add(read(child));
            }
        }
        return config;
    }

    /**
     * Maps the stored type to a config class. For GROUP the bean's runtime class decides between a
     * form component group and a plain group, and ACTION takes the bean without a cast.
     */
    private BeanConfig<?> create(ConfigType type, Object bean) throws IOException {
        try {
            switch (type) {
                case APPLICATION:
                    return new ApplicationConfig(project, (GenericApplication) bean);
                case SCREEN:
                    return new ScreenConfig(project, (Screen) bean);
                case ACTION:
                    return new ActionConfig(project, bean);
                case FORM_COMPONENT:
                    return new FormComponentConfig(project, (FormComponent) bean);
                case GROUP:
                    return bean instanceof FormComponentGroup ? new FormComponentGroupConfig(project, (FormComponentGroup) bean) : new GroupConfig(project, (Group) bean);
                case STYLE:
                    return new StyleConfig(project, (FormStyle) bean);
                default:
                    throw new IOException("Unknown config type " + type);
            }
        } catch (ClassCastException e) {
            // A bean whose class does not fit the type fails one of the casts above and is
            // reported as an IOException naming both the class and the type.
            throw new IOException("The bean " + bean.getClass().getName() + " cannot be used as " + type.getDisplayName(), e);
        }
    }
}

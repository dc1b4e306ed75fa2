/*
 * Loads and saves the project's form styles and its default style ID, which live in the
 * ConfigSettings shared per project, inside a "styles" child element. readXml empties the style
 * list, then rebuilds it from each config child through a BeanConfigXml reader; writeXml builds a
 * new element from the current list. getEntryCount reports the size of that same list.
 */
package com.install4j.config;

import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.StyleConfig;

import org.jdom2.Element;

import java.io.IOException;
import java.util.List;

/**
 * The form styles of a project and which of them is the default, stored as one "styles" element
 * and held in the project's ConfigSettings.
 */
public class StylesSettings extends InstallerSection {
    private static final String ELEMENT = "styles";
    private static final String DEFAULT_STYLE = "defaultStyle";

    public StylesSettings(ProjectConfig project) {
        super(project, ELEMENT, "Styles");
    }

    @Override
    public void readXml(Element element) {
        ConfigSettings settings = ConfigSettings.of(getProject());
        List<StyleConfig> styles = settings.getStyles();
        // The list is emptied before the early return, so a file without a styles element leaves
        // no styles from an earlier load.
        styles.clear();
        Element stylesElement = element.getChild(ELEMENT);
        if (stylesElement == null) {
            return;
        }
        // A missing attribute yields the empty string, which ConfigSettings treats as no default
        // style.
        settings.setDefaultStyleId(stylesElement.getAttributeValue(DEFAULT_STYLE, ""));
        BeanConfigXml xml = new BeanConfigXml(getProject());
        for (Element child : stylesElement.getChildren(BeanConfigXml.CONFIG)) {
            try {
                styles.add((StyleConfig) xml.read(child));
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot read style " + child.getAttributeValue("id") + ": " + e);
            }
        }
    }

    @Override
    public void writeXml(Element element) {
        ConfigSettings settings = ConfigSettings.of(getProject());
        Element stylesElement = new Element(ELEMENT);
        writeAttribute(stylesElement, DEFAULT_STYLE, settings.getDefaultStyleId(), "");
        BeanConfigXml xml = new BeanConfigXml(getProject());
        for (StyleConfig style : settings.getStyles()) {
            try {
                stylesElement.addContent(xml.write(style));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write style " + style.getId(), e);
            }
        }
        addChildIfNotEmpty(stylesElement, element);
    }

    @Override
    protected int getEntryCount() {
        return ConfigSettings.of(getProject()).getStyles().size();
    }
}

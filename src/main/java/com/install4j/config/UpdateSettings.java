/*
 * Holds the URL where update descriptors are published and an optional separate download URL, both
 * starting empty. Setters fire a property change before storing the value, and getters pass the
 * resolve flag to resolveText. Both values are saved as attributes of an "updates" child element.
 */
package com.install4j.config;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * Where update descriptors and update installers are published, stored as one "updates" element.
 */
public class UpdateSettings extends ConfigBean {
    private static final String ELEMENT = "updates";
    private static final String UPDATES_URL = "updatesUrl";
    private static final String BASE_URL = "baseUrl";

    private String updatesUrl = "";
    private String baseUrl = "";

    public UpdateSettings(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The URL of the directory where updates.xml is published.
     */
    public String getUpdatesUrl(boolean resolve) {
        return resolveText(updatesUrl, resolve);
    }

    public void setUpdatesUrl(String updatesUrl) {
        // The event gets old and new values explicitly; the field still holds the old value while
        // listeners run.
        fireStringPropertyChange(UPDATES_URL, this.updatesUrl, updatesUrl);
        this.updatesUrl = updatesUrl;
    }

    /**
     * The URL media files are downloaded from, if it differs from the updates URL.
     */
    public String getBaseUrl(boolean resolve) {
        return resolveText(baseUrl, resolve);
    }

    public void setBaseUrl(String baseUrl) {
        fireStringPropertyChange(BASE_URL, this.baseUrl, baseUrl);
        this.baseUrl = baseUrl;
    }

    public boolean isBaseUrlSet() {
        // Whitespace counts as unset: "  " trims to "" and gives false.
        return !baseUrl.trim().isEmpty();
    }

    @Override
    public void writeXml(Element element) {
        Element updatesElement = new Element(ELEMENT);
        writeAttribute(updatesElement, UPDATES_URL, updatesUrl, "");
        writeAttribute(updatesElement, BASE_URL, baseUrl, "");
        addChildIfNotEmpty(updatesElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element updatesElement = element.getChild(ELEMENT);
        // Without an updates element both fields keep their current values; with it, each current
        // value is passed to readString as the fallback.
        if (updatesElement != null) {
            updatesUrl = readString(updatesElement, UPDATES_URL, updatesUrl);
            baseUrl = readString(updatesElement, BASE_URL, baseUrl);
        }
    }
}

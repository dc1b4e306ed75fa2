package com.install4j.config.component;

import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A component the user can choose to install. A downloadable one is left out of the media file and
 * fetched by the installer when it is selected.
 */
public class SelectableComponent extends ComponentDefinition {
    private static final String DOWNLOADABLE = "downloadable";
    private boolean downloadable;

    public SelectableComponent(ConfigRoot projectContext) {
        super(projectContext);
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        firePropertyChange(DOWNLOADABLE, this.downloadable, downloadable);
        this.downloadable = downloadable;
    }

    @Override
    protected void writeAttributes(Element componentElement) {
        componentElement.setAttribute(SELECTABLE, "true");
        writeAttribute(componentElement, DOWNLOADABLE, downloadable, false);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        downloadable = readBoolean(element, DOWNLOADABLE, downloadable);
    }
}

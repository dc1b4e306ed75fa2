/*
 * Keeps a JDK provider ID and a release key for its subclasses and fires a property change before
 * each setter stores a value. Both values are given to JdkSourceConfig through getProviderId and
 * getReleaseConfigKey. Subclasses call writeProviderAttributes and readProviderAttributes on their
 * own element. The writer is given DEFAULT_PROVIDER_ID and "" as the defaults for the two
 * attributes.
 */
package com.install4j.config.bundles;

import com.install4j.jdk.JdkSourceConfig;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A JDK chosen as a release of a JDK provider, stored as two attributes of the element its
 * subclass writes.
 */
public abstract class BaseProvider extends ConfigBean implements JdkSourceConfig {
    public static final String DEFAULT_PROVIDER_ID = "AdoptOpenJDK";
    private static final String PROVIDER_ID = "jdkProviderId";
    private static final String RELEASE = "release";

    private String jdkProviderId = DEFAULT_PROVIDER_ID;
    private String jdkRelease = "";

    protected BaseProvider(ConfigRoot projectContext) {
        super(projectContext);
    }

    public String getJdkProviderId() {
        return jdkProviderId;
    }

    public void setJdkProviderId(String jdkProviderId) {
        fireStringPropertyChange(PROVIDER_ID, this.jdkProviderId, jdkProviderId);
        this.jdkProviderId = jdkProviderId;
    }

    /**
     * The release key of the provider; empty if no release is chosen.
     */
    public String getJdkRelease(boolean resolve) {
        return resolveText(jdkRelease, resolve);
    }

    public void setJdkRelease(String jdkRelease) {
        fireStringPropertyChange(RELEASE, this.jdkRelease, jdkRelease);
        this.jdkRelease = jdkRelease;
    }

    @Override
    public String getProviderId() {
        return jdkProviderId;
    }

    @Override
    public String getReleaseConfigKey() {
        // Asks for the resolved text, while getJdkRelease(false) gives the stored text.
        return getJdkRelease(true);
    }

    protected void writeProviderAttributes(Element element) {
        writeAttribute(element, PROVIDER_ID, jdkProviderId, DEFAULT_PROVIDER_ID);
        writeAttribute(element, RELEASE, jdkRelease, "");
    }

    protected void readProviderAttributes(Element element) {
        // The current field values serve as the fallbacks, so a missing attribute leaves that
        // field as it was.
        jdkProviderId = readString(element, PROVIDER_ID, jdkProviderId);
        jdkRelease = readString(element, RELEASE, jdkRelease);
    }
}

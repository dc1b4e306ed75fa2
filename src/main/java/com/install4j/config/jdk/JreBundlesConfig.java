/*
 * Writes and reads the provider attributes and the module settings on one "jreBundles" element. It
 * reads only when that element exists, so a project without it keeps the defaults. File-root
 * changes are passed on to the module settings.
 */
package com.install4j.config.jdk;

import com.install4j.config.bundles.BaseProvider;
import com.install4j.config.options.ModuleSettings;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;

/**
 * The project-wide settings for generated JRE bundles: the JDK they are linked from and the modules
 * every bundle gets. Stored as one "jreBundles" element.
 */
public class JreBundlesConfig extends BaseProvider {
    private static final String ELEMENT = "jreBundles";
    private final ModuleSettings modulesConfig;

    public JreBundlesConfig(ConfigRoot projectContext) {
        super(projectContext);
        // Built with the same project context as this config.
        modulesConfig = new ModuleSettings(projectContext);
    }

    public ModuleSettings getModulesConfig() {
        return modulesConfig;
    }

    @Override
    public void writeXml(Element element) {
        Element bundlesElement = new Element(ELEMENT);
        writeProviderAttributes(bundlesElement);
        modulesConfig.writeXml(bundlesElement);
        // Added to the parent through addChildIfNotEmpty after both parts have been written into
        // it.
        addChildIfNotEmpty(bundlesElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element bundlesElement = element.getChild(ELEMENT);
        if (bundlesElement != null) {
            readProviderAttributes(bundlesElement);
            modulesConfig.readXml(bundlesElement);
        }
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        modulesConfig.replaceFileRoots(newFile, oldFile);
    }
}

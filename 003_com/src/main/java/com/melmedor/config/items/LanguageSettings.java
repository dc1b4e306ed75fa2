package com.melmedor.config.items;

import com.install4j.config.InstallerSettings;
import com.melmedor.config.ResolveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The principal language of a project's installers and the messages it is localized with. The
 * messages come from the project's custom localization file, a properties file in UTF-8.
 */
public class LanguageSettings {
    private final InstallerSettings settings;

    public LanguageSettings(InstallerSettings settings) {
        this.settings = settings;
    }

    /**
     * The ISO 639 code of the language.
     */
    public String getId() {
        return settings.getPrincipalLanguageId();
    }

    public void setPrincipalLanguageId(String id) {
        settings.setPrincipalLanguageId(id);
    }

    public String getLocalizationFile(boolean resolve) {
        return settings.getLocalizationFile(resolve);
    }

    public void setLocalizationFile(String localizationFile) {
        settings.setLocalizationFile(localizationFile);
    }

    /**
     * The messages of the localization file; empty when none is configured. A configured file
     * that cannot be read is an error.
     */
    public ResourceBundle getResourceBundle() throws ResolveException {
        String path = settings.getLocalizationFile(true);
        if (path == null || path.trim().isEmpty()) {
            return new EmptyBundle();
        }
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ResolveException("The localization file " + file + " cannot be read: " + e.getMessage());
        }
    }

    private static class EmptyBundle extends ResourceBundle {
        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    }
}

package com.melmedor.config.items;

import com.melmedor.config.ResolveException;
import com.melmedor.util.InstallerLanguages;
import com.install4j.Install4JApplication;
import com.install4j.config.InstallerSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The principal language of a project and its custom localization file, as stored in the
 * project's general settings.
 */
public class LanguageSettings {
    private final InstallerSettings settings;

    public LanguageSettings(InstallerSettings settings) {
        this.settings = settings;
    }

    public String getId() {
        return settings.getPrincipalLanguageId();
    }

    /**
     * The principal language; a language this program does not list is named by its ID.
     */
    public InstallerLanguages.Entry getPrincipalLanguage() {
        InstallerLanguages.Entry language = InstallerLanguages.getInstance().getLanguage(getId());
        return language != null ? language : new InstallerLanguages.Entry(getId(), getId());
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
     * The messages of the language: the file messages_ID.utf8 in the resource/messages directory,
     * overridden by the entries of the custom localization file. Both are read as UTF-8 properties.
     * A missing messages file contributes nothing; a configured localization file that cannot be
     * read is an error.
     */
    public ResourceBundle getResourceBundle() throws ResolveException {
        Properties messages = new Properties();
        File defaults = new File(new File(Install4JApplication.getInstance().getResourceDirectory(), "messages"), "messages_" + getId() + ".utf8");
        if (defaults.isFile()) {
            read(defaults, messages);
        }
        String localizationFile = getLocalizationFile(true);
        if (localizationFile != null && !localizationFile.trim().isEmpty()) {
            read(new File(localizationFile), messages);
        }
        return new ResourceBundle() {
            @Override
            protected Object handleGetObject(String key) {
                return messages.getProperty(key);
            }

            @Override
            public Enumeration<String> getKeys() {
                return Collections.enumeration(messages.stringPropertyNames());
            }
        };
    }

    private static void read(File file, Properties messages) throws ResolveException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ResolveException("The messages file " + file + " cannot be read: " + e.getMessage());
        }
    }
}

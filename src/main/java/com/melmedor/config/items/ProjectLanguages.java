package com.melmedor.config.items;

import com.install4j.config.InstallerSettings;

/**
 * The language settings of a project: the principal language with its localization file, the
 * additional languages and how the installer's language selection dialog behaves.
 */
public class ProjectLanguages {
    private final InstallerSettings settings;
    private final LanguageSettings languageSettings;

    public ProjectLanguages(InstallerSettings settings) {
        this.settings = settings;
        languageSettings = new LanguageSettings(settings);
    }

    public LanguageSettings getLanguageSettings() {
        return languageSettings;
    }

    public boolean isSkipLanguageSelection() {
        return settings.isSkipLanguageSelection();
    }

    public void setSkipLanguageSelection(boolean skipLanguageSelection) {
        settings.setSkipLanguageSelection(skipLanguageSelection);
    }

    public boolean isLanguageSelectionInPrincipalLanguage() {
        return settings.isLanguageSelectionInPrincipalLanguage();
    }

    public void setLanguageSelectionInPrincipalLanguage(boolean languageSelectionInPrincipalLanguage) {
        settings.setLanguageSelectionInPrincipalLanguage(languageSelectionInPrincipalLanguage);
    }
}

/*
 * Builds one sorted, unmodifiable list of language entries from the fixed table when the class
 * loads, and shares it through a single instance; lookups search that list by ID.
 */
package com.melmedor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The languages installers can be localized in, each with its ID (as in message file names and
 * the sys.languageId variable) and its English name.
 */
public final class InstallerLanguages {
    /**
     * Each row is {ID, English name}. Row order does not matter, since the constructor sorts by
     * name.
     */
    private static final String[][] LANGUAGES = {
            {"ar", "Arabic"}, {"ca", "Catalan"}, {"zh_CN", "Chinese (Simplified)"}, {"zh_TW", "Chinese (Traditional)"},
            {"hr", "Croatian"}, {"cs", "Czech"}, {"da", "Danish"}, {"nl", "Dutch"}, {"en", "English"},
            {"et", "Estonian"}, {"fa", "Persian"}, {"fi", "Finnish"}, {"fr", "French"}, {"de", "German"},
            {"el", "Greek"}, {"he", "Hebrew"}, {"hu", "Hungarian"}, {"id", "Indonesian"}, {"it", "Italian"},
            {"ja", "Japanese"}, {"ko", "Korean"}, {"lv", "Latvian"}, {"lt", "Lithuanian"}, {"no", "Norwegian"},
            {"pl", "Polish"}, {"pt", "Portuguese"}, {"pt_BR", "Portuguese (Brazil)"}, {"ro", "Romanian"},
            {"ru", "Russian"}, {"sr", "Serbian"}, {"sk", "Slovak"}, {"sl", "Slovenian"}, {"es", "Spanish"},
            {"sv", "Swedish"}, {"th", "Thai"}, {"tr", "Turkish"}, {"uk", "Ukrainian"}, {"vi", "Vietnamese"}
    };
    private static final InstallerLanguages INSTANCE = new InstallerLanguages();

    private final List<Entry> languages;

    private InstallerLanguages() {
        List<Entry> entries = new ArrayList<>();
        for (String[] language : LANGUAGES) {
            entries.add(new Entry(language[0], language[1]));
        }
        // Sorting by English name puts "Persian" after "Norwegian", though it comes earlier in the
        // table.
        entries.sort(Comparator.comparing(Entry::getName));
        // Unmodifiable, so callers of getLanguages cannot change the shared list.
        languages = Collections.unmodifiableList(entries);
    }

    public static InstallerLanguages getInstance() {
        return INSTANCE;
    }

    /**
     * All languages, ordered by name.
     */
    public List<Entry> getLanguages() {
        return languages;
    }

    /**
     * The language with the given ID, or null if there is none.
     */
    public Entry getLanguage(String id) {
        // A linear scan with case-sensitive equals; a null or unknown id matches no entry and ends
        // in null.
        for (Entry language : languages) {
            if (language.getId().equals(id)) {
                return language;
            }
        }
        return null;
    }

    public static class Entry {
        private final String id;
        private final String name;

        public Entry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Swing's default list and combo box renderers show toString, so they display the
            // English name.
            return name;
        }
    }
}

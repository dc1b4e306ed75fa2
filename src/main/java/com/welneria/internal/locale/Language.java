package com.welneria.internal.locale;

import java.util.Locale;

import javax.swing.JComponent;

/**
 * Languages the user interface can run in.
 */
public enum Language {
    ENGLISH(Locale.ENGLISH);

    private final Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    /**
     * Makes this the language of the user interface: the display locale of the JVM, and with it
     * the texts of Swing's own dialogs, and the locale of newly created components.
     */
    public void activate() {
        Locale.setDefault(Locale.Category.DISPLAY, locale);
        JComponent.setDefaultLocale(locale);
    }
}

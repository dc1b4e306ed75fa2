package com.welneria.internal.gui;

/**
 * The buttons a question dialog can offer. The text is the button label; {@link #toBoolean()}
 * tells whether choosing the option means going ahead.
 */
public enum DialogOption {
    YES("Yes", true),
    NO("No", false),
    PROCEED("Proceed", true),
    CANCEL("Cancel", false);

    private final String text;
    private final boolean affirmative;

    DialogOption(String text, boolean affirmative) {
        this.text = text;
        this.affirmative = affirmative;
    }

    public String getText() {
        return text;
    }

    public boolean toBoolean() {
        return affirmative;
    }

    @Override
    public String toString() {
        return text;
    }
}

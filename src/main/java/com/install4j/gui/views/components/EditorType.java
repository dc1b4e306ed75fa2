package com.install4j.gui.views.components;

/**
 * The kinds of file an editor field refers to.
 */
public final class EditorType {
    private EditorType() {
    }

    public enum Mode {
        I18N("Localization files", "utf8", "properties");

        private final String description;
        private final String[] extensions;

        Mode(String description, String... extensions) {
            this.description = description;
            this.extensions = extensions;
        }

        /**
         * The file chooser's name for the files of this kind.
         */
        public String getDescription() {
            return description;
        }

        public String[] getExtensions() {
            return extensions.clone();
        }
    }
}

package com.welneria.internal.gui.laf;

import javax.swing.UIManager;

/**
 * The look and feels a user can choose in the settings. Settings files store the constant name.
 */
public enum LookAndFeelType {
    /** The native look and feel of the operating system. */
    SYSTEM("System") {
        @Override
        public String getClassName() {
            return UIManager.getSystemLookAndFeelClassName();
        }
    },
    /** Swing's own cross-platform look and feel. */
    CROSS_PLATFORM("Cross-platform") {
        @Override
        public String getClassName() {
            return UIManager.getCrossPlatformLookAndFeelClassName();
        }
    },
    NIMBUS("Nimbus") {
        @Override
        public String getClassName() {
            return "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        }
    };

    private final String displayName;

    LookAndFeelType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The class name passed to UIManager.setLookAndFeel.
     */
    public abstract String getClassName();

    @Override
    public String toString() {
        return displayName;
    }
}

package com.welneria.internal.gui.laf;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The default look and feel and the installation of a chosen one.
 */
public final class LookAndFeels {
    public static final LookAndFeelType DEFAULT = LookAndFeelType.SYSTEM;

    private LookAndFeels() {
    }

    /**
     * Installs the look and feel and updates all open windows. If it cannot be loaded on this
     * platform, the default is installed instead and false is returned.
     */
    public static boolean install(LookAndFeelType type) {
        boolean installed = true;
        try {
            UIManager.setLookAndFeel(type.getClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            installed = false;
            try {
                UIManager.setLookAndFeel(DEFAULT.getClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e2) {
                throw new IllegalStateException("Default look and feel cannot be installed", e2);
            }
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(window);
        }
        return installed;
    }
}

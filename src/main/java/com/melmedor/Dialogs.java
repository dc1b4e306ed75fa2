package com.melmedor;

import com.welneria.internal.gui.DialogOption;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The program's icons and message and question dialogs. A null title shows the product name.
 */
public final class Dialogs {
    private static final Map<String, Icon> ICONS = new HashMap<>();

    private Dialogs() {
    }

    /**
     * Icons are read from the images resource folder beside this class; a name without an image
     * there gets an empty 16x16 icon, so the layout keeps its place.
     */
    public static synchronized Icon loadIcon(String fileName) {
        return ICONS.computeIfAbsent(fileName, name -> {
            URL url = Dialogs.class.getResource("images/" + name);
            return url != null ? new ImageIcon(url) : new EmptyIcon();
        });
    }

    /**
     * @param messageType one of the JOptionPane message types
     */
    public static void showMessage(Component parent, String title, String message, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title(title), messageType);
    }

    /**
     * Returns the chosen option; closing the dialog counts as choosing the second one.
     */
    public static DialogOption showConfirmDialog(Component parent, String title, String message, DialogOption first, DialogOption second,
                                                 int messageType) {
        DialogOption[] options = {first, second};
        int choice = JOptionPane.showOptionDialog(parent, message, title(title), JOptionPane.DEFAULT_OPTION, messageType, null, options, first);
        return choice == 0 ? first : second;
    }

    /**
     * Returns the index of the chosen option; closing the dialog counts as choosing the last one.
     */
    public static int showOptionDialog(Component parent, String title, String message, String[] options, int messageType) {
        int choice = JOptionPane.showOptionDialog(parent, message, title(title), JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]);
        return choice == JOptionPane.CLOSED_OPTION ? options.length - 1 : choice;
    }

    private static String title(String title) {
        return title != null ? title : Project.PRODUCT_NAME;
    }

    private static class EmptyIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}

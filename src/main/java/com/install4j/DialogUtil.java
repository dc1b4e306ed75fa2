package com.install4j;

import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.IconReference;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The IDE's icons and its message and question dialogs.
 */
public class DialogUtil {
    private static final int PLACEHOLDER_SIZE = 16;
    private static final String RAW_MARKER = "(?raw)";
    private static final Map<String, IconReference> ICONS = new HashMap<>();

    /**
     * Icons are read from the {@code images} resource folder beside this class. A name with no
     * image there gets a blank placeholder, so the layout keeps its place for it.
     */
    public static synchronized IconReference loadIcon(String fileName) {
        return ICONS.computeIfAbsent(fileName, name -> {
            URL url = DialogUtil.class.getResource("images/" + name);
            return new IconReference(name, url != null ? new ImageIcon(url) : new BlankIcon());
        });
    }

    /**
     * With a null message the title is shown as the message, under the default title. A message
     * that starts with "(?raw)" is shown as plain text, without that marker.
     */
    public static void showMessage(Component parent, String title, String message, int messageType) {
        if (message != null && message.startsWith(RAW_MARKER)) {
            message = message.substring(RAW_MARKER.length());
        }
        JOptionPane.showMessageDialog(parent, message != null ? message : title, message != null ? title : Install4JApplication.PRODUCT_TITLE, messageType);
    }

    /**
     * Returns the chosen option; closing the dialog counts as choosing the second one.
     */
    public static DialogOption showOptionDialog(Component parent, String title, String message, DialogOption first, DialogOption second, int messageType) {
        DialogOption[] options = {first, second};
        int choice = JOptionPane.showOptionDialog(parent, message != null ? message : title, message != null ? title : Install4JApplication.PRODUCT_TITLE,
                JOptionPane.DEFAULT_OPTION, messageType, null, options, first);
        return choice == 0 ? first : second;
    }

    private static class BlankIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return PLACEHOLDER_SIZE;
        }

        @Override
        public int getIconHeight() {
            return PLACEHOLDER_SIZE;
        }
    }
}

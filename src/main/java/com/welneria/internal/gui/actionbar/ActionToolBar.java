package com.welneria.internal.gui.actionbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Tool bar whose buttons are arranged in named groups, with a separator between groups. The bar's
 * content is managed through the groups.
 */
public class ActionToolBar extends JToolBar {
    public static final String DEFAULT_GROUP = "default";

    private final Map<String, List<JButton>> groups = new LinkedHashMap<>();

    public ActionToolBar() {
        setFloatable(false);
    }

    /**
     * Adds an empty group after the existing ones. Adding a group that exists does nothing.
     */
    public void addGroup(String group) {
        groups.computeIfAbsent(group, key -> new ArrayList<>());
    }

    /**
     * Appends a button for the action to the group, creating the group if needed.
     */
    public JButton addAction(Action action, String group) {
        addGroup(group);
        JButton button = createActionComponent(action);
        button.setAction(action);
        groups.get(group).add(button);
        rebuild();
        return button;
    }

    private void rebuild() {
        removeAll();
        boolean first = true;
        for (List<JButton> buttons : groups.values()) {
            if (buttons.isEmpty()) {
                continue;
            }
            if (!first) {
                addSeparator();
            }
            first = false;
            for (JButton button : buttons) {
                add(button);
            }
        }
        revalidate();
        repaint();
    }
}

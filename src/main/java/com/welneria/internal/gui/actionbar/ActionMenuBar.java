package com.welneria.internal.gui.actionbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Menu bar whose menus are arranged in named groups. Groups keep the order in which they were
 * first added, and menus keep their order inside a group, so components such as editors can add
 * and remove their menus while they are active without disturbing the other menus.
 */
public class ActionMenuBar extends JMenuBar {
    public static final String DEFAULT_GROUP = "default";

    private final Map<String, List<JMenu>> groups = new LinkedHashMap<>();

    /**
     * Adds an empty group after the existing ones. Adding a group that exists does nothing.
     */
    public void addGroup(String group) {
        groups.computeIfAbsent(group, key -> new ArrayList<>());
    }

    /**
     * Appends the menu to the group, creating the group if needed.
     */
    public void addMenu(JMenu menu, String group) {
        addGroup(group);
        List<JMenu> menus = groups.get(group);
        int index = -1;
        if (!menus.isEmpty()) {
            index = getComponentIndex(menus.get(menus.size() - 1)) + 1;
        } else {
            // An empty group goes before the first menu of any later group.
            boolean later = false;
            for (Map.Entry<String, List<JMenu>> entry : groups.entrySet()) {
                if (later && !entry.getValue().isEmpty()) {
                    index = getComponentIndex(entry.getValue().get(0));
                    break;
                }
                later |= entry.getKey().equals(group);
            }
        }
        menus.add(menu);
        add(menu, index);
        revalidate();
        repaint();
    }

    public void removeMenu(JMenu menu) {
        for (List<JMenu> menus : groups.values()) {
            menus.remove(menu);
        }
        remove(menu);
        revalidate();
        repaint();
    }
}

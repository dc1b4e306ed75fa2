package com.welneria.internal.gui;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * One radio button per enum value, labelled with the value's toString, of which exactly one is
 * selected. The first value starts out selected.
 * <p>
 * The group is not a component: its buttons are added to a panel one by one or all at once.
 * Layout constraints follow {@link HelpTextPanel}'s "component|help" form; the part after a '|'
 * is meant for a help icon, which radio buttons do not have, so it is dropped.
 */
public class EnumRadioButtonGroup<E extends Enum<E>> {
    private final Map<E, JRadioButton> buttons = new LinkedHashMap<>();
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private String title;

    @SafeVarargs
    public EnumRadioButtonGroup(E... values) {
        for (E value : values) {
            JRadioButton button = new JRadioButton(value.toString());
            buttonGroup.add(button);
            buttons.put(value, button);
        }
        if (values.length > 0) {
            buttons.get(values[0]).setSelected(true);
        }
    }

    public JRadioButton getButton(E value) {
        JRadioButton button = buttons.get(value);
        if (button == null) {
            throw new IllegalArgumentException("Not in this group: " + value);
        }
        return button;
    }

    public boolean isSelected(E value) {
        return getButton(value).isSelected();
    }

    /**
     * Null clears the selection.
     */
    public void setSelected(E value) {
        if (value == null) {
            buttonGroup.clearSelection();
        } else {
            getButton(value).setSelected(true);
        }
    }

    /**
     * Null only after the selection was cleared with setSelected(null).
     */
    public E getSelected() {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * A non-empty title is added as a label in front of the buttons by {@link #addTo}.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The listener hears every click on any of the buttons.
     */
    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
            button.addActionListener(listener);
        }
    }

    /**
     * Whether an event source is one of this group's buttons.
     */
    public boolean containsSource(Object source) {
        return buttons.containsValue(source);
    }

    public void setEnabled(boolean enabled) {
        for (JRadioButton button : buttons.values()) {
            button.setEnabled(enabled);
        }
    }

    /**
     * The buttons are enabled only while the toggle button is enabled and selected.
     */
    public void setEnabledBy(JToggleButton toggleButton) {
        for (JRadioButton button : buttons.values()) {
            ComponentLayout.bindEnabled(button, toggleButton);
        }
    }

    public void addButton(Container panel, E value) {
        panel.add(getButton(value));
    }

    public void addButtonWithConstraints(Container panel, E value, String constraints) {
        add(panel, getButton(value), constraints);
    }

    /**
     * Adds the title (if any) and all buttons in value order. The n-th constraint goes with the
     * n-th button; buttons beyond the given constraints reuse the last one.
     */
    public void addTo(Container panel, String... constraints) {
        if (title != null && !title.isEmpty()) {
            panel.add(new JLabel(title));
        }
        int index = 0;
        for (JRadioButton button : buttons.values()) {
            String constraint = constraints.length == 0 ? "" : constraints[Math.min(index, constraints.length - 1)];
            add(panel, button, constraint);
            index++;
        }
    }

    private static void add(Container panel, JRadioButton button, String constraints) {
        int separator = constraints.indexOf('|');
        String buttonConstraints = separator < 0 ? constraints : constraints.substring(0, separator);
        if (panel.getLayout() instanceof MigLayout) {
            panel.add(button, buttonConstraints);
        } else {
            panel.add(button);
        }
    }
}

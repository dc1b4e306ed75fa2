package com.welneria.internal.form;

import com.welneria.internal.gui.FormItem;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A form of rows stacked top to bottom. Subclasses create their components in createComponents,
 * add them as rows in layoutComponents, and call build once from their constructor. Each row is
 * wrapped in a FormItem and passed through buildRow, which subclasses can override to add
 * components beside it.
 */
public abstract class FormPanel extends JPanel {

    protected FormPanel() {
        setOpaque(false);
    }

    /**
     * The settings the form is laid out with.
     */
    protected abstract FormSettings getSettings();

    /**
     * Creates the components and lays them out.
     */
    protected void build() {
        createComponents();
        layoutComponents();
    }

    protected void createComponents() {
    }

    /**
     * Starts a new layout with no rows; subclasses add their rows after calling this.
     */
    protected void layoutComponents() {
        removeAll();
        setLayout(new MigLayout("insets 0, wrap 1, gapy " + getSettings().getRowGap(), "[grow, fill]"));
    }

    protected void addRow(JComponent component) {
        FormItem item = component instanceof FormItem ? (FormItem) component : new FormItem(component);
        add(buildRow(item), "growx");
    }

    /**
     * Returns the component that makes up the row of the item. The default is the item itself.
     */
    protected JComponent buildRow(FormItem item) {
        return item;
    }

    /**
     * Creates a label that is as wide as the prototype text, so it does not change size when its
     * text changes. The label starts out blank.
     */
    protected JLabel createLabel(String prototypeText, boolean bold) {
        JLabel label = new JLabel(prototypeText);
        if (bold) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        Dimension size = label.getPreferredSize();
        label.setPreferredSize(size);
        label.setMinimumSize(size);
        label.setText(" ");
        return label;
    }

    /**
     * Creates an item holding an empty label for values of the given type. The label is named
     * after the type, so it can be found by name.
     */
    protected FormItem createItem(Class<?> valueType) {
        JLabel label = new JLabel(" ");
        label.setName(valueType.getSimpleName());
        return new FormItem(label);
    }

    /**
     * Returns the label of an item from createItem, set up to show a status as icon and text.
     *
     * @param iconFirst true to put the icon before the text
     * @param iconTextGap the gap between icon and text in pixels
     */
    protected JLabel createStatusLabel(FormItem item, boolean iconFirst, int iconTextGap) {
        JLabel label = (JLabel) item.getContent();
        label.setHorizontalTextPosition(iconFirst ? SwingConstants.TRAILING : SwingConstants.LEADING);
        label.setIconTextGap(iconTextGap);
        return label;
    }
}

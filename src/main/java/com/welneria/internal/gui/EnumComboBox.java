package com.welneria.internal.gui;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A combo box offering a set of enum values, in the set's order, shown by their toString.
 */
public class EnumComboBox<E extends Enum<E>> extends JComboBox<E> {
    public EnumComboBox(Collection<E> values) {
        super(new Vector<>(values));
    }

    public void setSelectedValue(E value) {
        setSelectedItem(value);
    }

    @SuppressWarnings("unchecked")
    public E getSelectedValue() {
        return (E) getSelectedItem();
    }
}

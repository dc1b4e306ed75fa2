package com.welneria.internal.gui;

import javax.swing.JComboBox;

/**
 * A combo box that starts out with a fixed list of items of one type.
 */
public class TypedComboBox<E> extends JComboBox<E> {
    @SafeVarargs
    @SuppressWarnings("varargs")
    public TypedComboBox(E... items) {
        super(items);
    }
}

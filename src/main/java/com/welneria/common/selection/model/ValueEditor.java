package com.welneria.common.selection.model;

/**
 * Edits the values for the keys of type K and records whether the defaults or custom values are
 * in effect.
 */
public interface ValueEditor<K> {

    SelectedValue getSelectedValue();

    void setSelectedValue(SelectedValue selectedValue);
}

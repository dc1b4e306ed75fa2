package com.welneria.common.selection.model;

/**
 * Offers a value set and the editor that holds the current choice from it.
 */
public interface ValueSelector<K> {

    ValueSet<K> getValueSet();

    ValueEditor<K> getEditor();
}

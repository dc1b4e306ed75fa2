package com.welneria.common.selection.model;

import java.util.Set;

/**
 * The values on offer, identified by keys of type K.
 */
public interface ValueSet<K> {

    Set<K> getKeys();
}

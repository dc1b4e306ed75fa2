package com.install4j.gui.views.installer.core;

import com.install4j.gui.views.installer.configtree.ConfigPropertyRow;
import com.jidesoft.grid.ExpandableRow;

/**
 * Finds the row of the config that a reference points to.
 */
public class ReferenceResolver {
    private ReferenceResolver() {
    }

    /**
     * Searches the whole tree the given row belongs to for a row whose config has the referenced
     * ID. Returns null if there is none.
     */
    public static ConfigPropertyRow resolve(String reference, ConfigPropertyRow row) {
        ExpandableRow root = row;
        while (root.getParent() != null) {
            root = (ExpandableRow) root.getParent();
        }
        return find(reference, root);
    }

    private static ConfigPropertyRow find(String reference, ExpandableRow row) {
        if (row instanceof ConfigPropertyRow && ((ConfigPropertyRow) row).getConfig().getId().equals(reference)) {
            return (ConfigPropertyRow) row;
        }
        if (row.getChildren() != null) {
            for (Object child : row.getChildren()) {
                if (child instanceof ExpandableRow) {
                    ConfigPropertyRow found = find(reference, (ExpandableRow) child);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Static helpers for config tree rows: they list children, recognise add-on application items,
 * test ancestry, and count items of one type under a row, following references.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.config.LaunchMode;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ApplicationKind;
import com.install4j.config.beans.ConfigBean;
import com.install4j.config.beans.ConfigType;
import com.install4j.config.beans.FolderConfig;
import com.install4j.config.beans.ReferenceConfig;
import com.install4j.gui.views.installer.core.ReferenceResolver;
import com.jidesoft.grid.ExpandableRow;

import java.util.Collections;
import java.util.List;

public class RowUtils {
    private RowUtils() {
    }

    /**
     * A null child list becomes an empty list. The children are returned unchecked as
     * ConfigPropertyRows.
     */
    public static List<ConfigPropertyRow> getChildRows(ExpandableRow row) {
        List children = row.getChildren();
        if (children == null) {
            return Collections.emptyList();
        } else {
            return children;
        }
    }

    /**
     * True only in add-on launch mode, and only for application configs whose id maps to a kind
     * other than INSTALL.
     */
    public static boolean isAddOnItem(ConfigBean config) {
        return config.getProject().getInstallerSettings().getLaunchMode() == LaunchMode.ADD_ON && config instanceof ApplicationConfig && ApplicationKind.forId(config.getId()) != ApplicationKind.INSTALL;
    }

    /**
     * Walks the parent chain from row upward. A row counts as its own descendant, so passing the
     * same row twice returns true.
     */
    public static boolean isDescendant(ExpandableRow row, ExpandableRow possibleAncestor) {
        while (row != null) {
            if (row == possibleAncestor) return true;
            row = (ExpandableRow) row.getParent();
        }
        return false;
    }

    /**
     * A reference is resolved against this row and counted at its target. A non-folder item of the
     * requested type counts 1, or 0 when its row is read-only, and its children are not visited.
     * Every other row, including folders, counts the sum of its children. For example, a folder
     * with two matching items, one of them read-only, gives 1.
     */
    public static int countItems(ConfigPropertyRow parentRow, ConfigType type) {
        if (parentRow == null) return 0;
        ConfigBean config = parentRow.getConfig();
        if (config instanceof ReferenceConfig) {
            return countItems(ReferenceResolver.resolve(((ReferenceConfig) config).getReference(), parentRow), type);
        } else if (!(config instanceof FolderConfig) && config.getType() == type) {
            return parentRow.isReadOnly() ? 0 : 1;
        } else {
            int count = 0;
            List<ConfigPropertyRow> children = getChildRows(parentRow);
            for (ConfigPropertyRow childRow : children) {
                count += countItems(childRow, type);
            }
            return count;
        }
    }
}

/*
 * Tree-table row that displays one config bean. Every cell value is the bean itself. A single
 * readOnly flag turns off selection, dragging and editing together, and the short constructor
 * leaves all of them on. showInactive is stored and exposed, but nothing here reads it.
 */
package com.install4j.gui.views.installer.configtree;

import com.welneria.internal.gui.treetable.rows.TreeTableRow;
import com.melmedor.config.ConfigItem;
import com.install4j.config.beans.ConfigBean;

public class ConfigPropertyRow extends TreeTableRow<ConfigItem> {
    private ConfigBean config;
    private boolean readOnly;
    private boolean showInactive;

    public ConfigPropertyRow(ConfigBean config) {
        this(config, false, false);
    }

    public ConfigPropertyRow(ConfigBean config, boolean readOnly, boolean showInactive) {
        this.config = config;
        this.readOnly = readOnly;
        this.showInactive = showInactive;
    }

    public ConfigBean getConfig() {
        return config;
    }

    @Override
    protected Object getValue(ConfigItem item) {
        return config;
    }

    @Override
    protected Class<ConfigItem> getItemClass() {
        return ConfigItem.class;
    }

    @Override
    public boolean isSelectable() {
        return !readOnly;
    }

    @Override
    public boolean isDraggable() {
        return !readOnly;
    }

    @Override
    public boolean isEditable() {
        return !readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isShowInactive() {
        return showInactive;
    }

   /**
    * Children are reported only for enabled beans that are not add-on application items, and then
    * only when the base row has children. This hides the subtrees of disabled or add-on items.
    */
   @Override
   public boolean hasChildren() {
       return config.isEnabled() && !RowUtils.isAddOnItem(config) && super.hasChildren();
   }
}

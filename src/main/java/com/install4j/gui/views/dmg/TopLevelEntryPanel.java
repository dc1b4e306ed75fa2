/*
 * Lists the top-level entries of a DMG shown inside a DmgPanel, with sorting turned off. Entries
 * are created and edited in a DmgEntryDialog bound to the same panel, and every change is
 * forwarded to that panel's modified(). Each row is drawn by EntryCellRenderer, which keeps the
 * default text and picks a file, link or empty icon from the entry's type.
 */
package com.install4j.gui.views.dmg;

import com.welneria.internal.gui.Icons;
import com.melmedor.config.ConfigBean;
import com.melmedor.wizard.common.entry.EntryDialog;
import com.melmedor.wizard.common.entry.EntryListPanel;
import com.install4j.DialogUtil;
import com.install4j.config.media.dmg.DmgEntry;
import com.install4j.config.media.dmg.DmgFileEntry;
import com.install4j.config.media.dmg.DmgSymlinkEntry;
import com.install4j.gui.views.media.macos.DmgPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TopLevelEntryPanel extends EntryListPanel<ConfigBean> {
  private DmgPanel parentPanel;

  public TopLevelEntryPanel(DmgPanel dmgPanel) {
    super(dmgPanel);
    // parentPanel is assigned before setupList, so any override reached from setupList already
    // sees the panel.
    this.parentPanel = dmgPanel;
    setupList();
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  @Override
  protected EntryDialog createEntryDialog() {
    return new DmgEntryDialog(parentPanel);
  }

  protected DmgEntry asEntry(ConfigBean configItem) {
    // Throws ClassCastException for a bean that is not a DmgEntry.
    return (DmgEntry)configItem;
  }

  @Override
  protected ListCellRenderer<Object> getRenderer() {
    return new EntryCellRenderer();
  }

  @Override
  public void modified() {
    parentPanel.modified();
  }

  @Override
  public String getItemName(boolean multiple) {
    return multiple ? "top level entries" : "top level entry";
  }

  @Override
  protected ConfigBean convertEntry(ConfigBean configItem) {
    // The cast through asEntry rejects non-DmgEntry items but returns the same object unchanged.
    return (ConfigBean)asEntry(configItem);
  }
  
  public static class EntryCellRenderer extends DefaultListCellRenderer {
    /**
     * Loaded once per class and shared by every renderer instance.
     */
    private static final Icon fileIcon = DialogUtil.loadIcon("file_16.png");
    private static final Icon linkIcon = DialogUtil.loadIcon("link_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The default renderer sets the text, colours and focus border, and only the icon is
      // replaced afterwards.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setIcon(iconFor(value));
      return this;
    }

    /**
     * A DmgFileEntry gets the file icon and a DmgSymlinkEntry gets the link icon. Any other value,
     * including null, gets the empty icon.
     */
    protected Icon iconFor(Object value) {
      if (value instanceof DmgFileEntry) {
        return fileIcon;
      } else if (value instanceof DmgSymlinkEntry) {
        return linkIcon;
      } else {
        return Icons.ICON_EMPTY;
      }
    }
  }
}

package com.install4j.gui.views.dmg;

import com.welneria.internal.gui.fields.StandardTextField;
import com.melmedor.config.BaseConfig;
import com.melmedor.config.ConfigItem;
import com.melmedor.wizard.list.entries.FileChooserEntryEditor;
import com.install4j.config.media.dmg.DmgFileEntry;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Editor for one regular-file entry of a DMG. The file field and its chooser come from the
 * superclass; this class adds only the target name inside the DMG.
 */
public class FileEntryEditor extends FileChooserEntryEditor {
  private JTextField nameInDmgField;

  public FileEntryEditor() {
    super("File:", "Adds a regular file to the DMG next to the installer or the application bundle. The name in the DMG can include a folder structure, like <tt>.background/image.png</tt>.");
  }

  @Override
  protected String[] getFileExtensions() {
    return allFilesExtensions;
  }

  @Override
  protected String getFileDescription() {
    return "All files";
  }

  @Override
  protected String getChooserTitle() {
    return "Select a file";
  }

  @Override
  public ConfigItem createItem(@NotNull BaseConfig baseConfig) {
    return new DmgFileEntry(baseConfig);
  }

  @Override
  public boolean isEntryValid() {
    // Both fields must be non-empty. Because of the short-circuit, the file field is checked
    // first, and the name check is skipped while the file is missing.
    return checkNotEmpty(getFileField(), "a file") && checkNotEmpty(nameInDmgField, "a file name for the location in the DMG");
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    nameInDmgField = new StandardTextField();

    add(new JLabel("Name in DMG:"), "newline");
    add(getDialog().getFieldDecorator().decorate(nameInDmgField), "growx");
  }

  @Override
  public void readItem(@NotNull ConfigItem configItem) {
    DmgFileEntry fileEntry = (DmgFileEntry)configItem;
    getFileField().setText(fileEntry.getPath(false));
    nameInDmgField.setText(fileEntry.getNameInDmg(false));
  }

  @Override
  public void writeItem(@NotNull ConfigItem configItem) {
    DmgFileEntry fileEntry = (DmgFileEntry)configItem;
    // Both values are trimmed before storing, so whitespace typed around either field is never
    // kept.
    fileEntry.setNameInDmg(nameInDmgField.getText().trim());
    fileEntry.setPath(getFileField().getText().trim());
  }

  @Override
  public void clearFields() {
    super.clearFields();
    nameInDmgField.setText("");
  }
}

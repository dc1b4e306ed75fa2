/*
 * Edits one file entry of a DMG. The inherited editor supplies the path input, and this class adds
 * a field for the name the file gets inside the DMG. setupComponents must run before loadFrom,
 * saveTo or reset, because those use the field it creates. Loading fills the base fields first and
 * then the name, while saving writes the name first and then lets the base class save.
 */
package com.install4j.gui.views.dmg;

import com.welneria.internal.gui.text.ExtendedTextField;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.melmedor.wizard.common.entry.EntryDialog;
import com.install4j.config.media.dmg.DmgFileEntry;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class FileEntryEditor extends com.melmedor.wizard.common.entry.FileEntryEditor {
  private JTextField nameInDmgField;

  public FileEntryEditor() {
    super("File:", "Adds a regular file to the DMG next to the installer or the application bundle. The name in the DMG can include a folder structure, like <tt>.background/image.png</tt>.");
  }

  @Override
  public String[] getFileSuffixes() {
    return null;
  }

  @Override
  public String getFileTypeDescription() {
    return "All files";
  }

  @Override
  public String getChooserTitle() {
    return "Select a file";
  }

  @Override
  public ConfigBean createConfigComponent(@NotNull ConfigRoot baseConfig) {
    return new DmgFileEntry(baseConfig);
  }

  @Override
  public boolean checkInput() {
    // The && stops at the first failure, so the name field is checked only after the path is
    // accepted.
    return checkPath(getPathInput(), "a file") && checkNotEmpty(nameInDmgField, "a file name for the location in the DMG");
  }

  @Override
  public void setupComponents(EntryDialog entryDialog) {
    super.setupComponents(entryDialog);

    nameInDmgField = new ExtendedTextField();

    add(new JLabel("Name in DMG:"), "newline");
    add(getDialog().getFieldDecorator().decorate(nameInDmgField), "growx");
  }

  @Override
  public void loadFrom(@NotNull ConfigBean configItem) {
    // The cast throws ClassCastException for any bean that is not a DmgFileEntry.
    DmgFileEntry fileEntry = (DmgFileEntry)configItem;
    super.loadFrom(fileEntry);
    nameInDmgField.setText(fileEntry.getNameInDmg(false));
  }

  @Override
  public void saveTo(@NotNull ConfigBean configItem) {
    DmgFileEntry fileEntry = (DmgFileEntry)configItem;
    // Leading and trailing blanks are dropped, so " a.png " is stored as "a.png".
    fileEntry.setNameInDmg(nameInDmgField.getText().trim());
    super.saveTo(fileEntry);
  }

  @Override
  public void reset() {
    super.reset();
    // Clearing the name lets the next new entry start with an empty field.
    nameInDmgField.setText("");
  }
}

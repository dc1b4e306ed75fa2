/*
 * Edits one DMG symlink entry through two text fields, the symlink target and the name shown in
 * the DMG. setupComponents creates both fields, so it must run before loadFrom, saveTo, reset or
 * checkInput touch them. createConfigComponent supplies a fresh DmgSymlinkEntry for a new item.
 * loadFrom and saveTo copy the two values between the fields and that entry, and reset clears both
 * fields.
 */
package com.install4j.gui.views.dmg;

import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.melmedor.wizard.common.entry.EntryDialog;
import com.melmedor.wizard.common.entry.EntryPanel;
import com.install4j.config.media.dmg.DmgSymlinkEntry;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public class SymlinkEditor extends EntryPanel {
  private JTextField targetField;
  private JTextField nameInDmgField;

  @Override
  public void setupComponents(@NotNull EntryDialog entryDialog) {
    targetField = new ExtendedTextField();
    nameInDmgField = new ExtendedTextField();

    // Two columns, with the second one growing. The third row comes after an unrelated gap and
    // takes the extra height, so the help label sits below the two field rows.
    setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[][]unrel[grow]"));
    add(new JLabel("Symlink target:"));
    // The decorated field is added instead of the bare one, and "growx" lets it fill the growing
    // second column.
    add(entryDialog.getFieldDecorator().decorate(targetField), "growx");

    add(new JLabel("Name in DMG:"));
    add(entryDialog.getFieldDecorator().decorate(nameInDmgField), "growx");

    // With "w 100" plus grow and spanx, the label starts narrow and stretches across both columns,
    // so its long text wraps inside the form.
    add(new TextLabel("To add a drop-target for a bundle in an archive installer, the symlink target should be set to <tt>/Applications</tt>. The name can be set to \" \" including the quotes to avoid showing the text \"Applications\" on the symlink."), "grow, spanx, w 100");
  }

  @Override
  public ConfigBean createConfigComponent(@NotNull ConfigRoot baseConfig) {
    return new DmgSymlinkEntry(baseConfig);
  }

  @Override
  public void loadFrom(@NotNull ConfigBean configItem) {
    // The item must be a DmgSymlinkEntry; any other ConfigBean makes this cast throw
    // ClassCastException.
    DmgSymlinkEntry entry = (DmgSymlinkEntry)configItem;
    targetField.setText(entry.getPath(false));
    nameInDmgField.setText(entry.getNameInDmg(false));
  }

  @Override
  public void saveTo(@NotNull ConfigBean configItem) {
    // Trimming removes only outer whitespace. A name typed as " " with its quotes keeps all three
    // characters, while a bare space becomes empty and then fails checkInput.
    DmgSymlinkEntry entry = (DmgSymlinkEntry)configItem;
    entry.setPath(targetField.getText().trim());
    // Both values are trimmed before storing.
    entry.setNameInDmg(nameInDmgField.getText().trim());
  }

  @Override
  public void reset() {
    // After a reset, checkInput fails on the empty target until the user enters one.
    targetField.setText("");
    nameInDmgField.setText("");
  }

  @Override
  public boolean checkInput() {
    // The target is checked first; the name check is skipped while the target is empty.
    return checkNotEmpty(targetField, "a file name for the target location of the symlink") && checkNotEmpty(nameInDmgField, "a file name for the location in the DMG");
  }
}

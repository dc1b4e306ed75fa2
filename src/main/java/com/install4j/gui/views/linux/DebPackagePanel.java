/*
 * Wizard step for Debian package media. It adds bzip2 compression, a description, a maintainer
 * email and an optional architecture to the Unix media options of the superclass. loadSettings
 * copies the DebianMedia values into the controls and saveSettings writes them back, each after
 * the superclass has done its part, so createComponents must have run first. The architecture
 * field is enabled only while its checkbox is ticked, and validateInput requires a value only in
 * that case. addConfigSummaryRows reports the same four settings for a stored configuration.
 */
package com.install4j.gui.views.linux;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DebPackagePanel extends UnixMediaPanel {
  private JCheckBox bzip2Checkbox;
  private JTextField descriptionField;
  private JTextField maintainerField;
  private JCheckBox architectureCheckbox;
  private ExtendedTextField architectureField;

  public DebPackagePanel(MediaWizard wizard) {
    super(wizard);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the architecture checkbox is handled here, and events from every other source go to the
    // superclass handler.
    if (e.getSource() == architectureCheckbox) {
      updateArchitectureField();
    } else {
      super.actionPerformed(e);
    }
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    DebianMedia config = getMediaConfig();
    bzip2Checkbox.setSelected(config.isBzip2Compression());
    descriptionField.setText(config.getDescription(false));
    maintainerField.setText(config.getMaintainerEmail(false));
    architectureCheckbox.setSelected(config.isArchitectureSet());
    architectureField.setText(config.getArchitecture(false));
    // setSelected does not fire an ActionEvent, so the enabled state must be refreshed here by
    // hand after loading.
    updateArchitectureField();
  }

  @Override
  public void saveSettings() {
    super.saveSettings();
    DebianMedia config = getMediaConfig();
    config.setBzip2Compression(bzip2Checkbox.isSelected());
    // The description and email are trimmed, but the architecture below is stored exactly as
    // typed.
    config.setDescription(descriptionField.getText().trim());
    config.setMaintainerEmail(maintainerField.getText().trim());
    config.setArchitectureSet(architectureCheckbox.isSelected());
    // The text is saved even when the checkbox is off, so it comes back on the next load. The
    // summary then shows "all".
    config.setArchitecture(architectureField.getText());
  }

  private DebianMedia getMediaConfig() {
    // Assumes the wizard's media is a DebianMedia, and otherwise throws ClassCastException.
    return (DebianMedia)getWizard().getMedia();
  }

  @Override
  public boolean validateInput() {
    // A blank architecture is rejected only when the checkbox is ticked. Superclass validation
    // runs only after this check passes.
    if (architectureCheckbox.isSelected()) {
      if (!checkNotEmpty(getName(), architectureField, "Please enter the architecture"))
        return false;
    }
    return super.validateInput();
  }

  @Override
  protected void createComponents() {
    super.createComponents();    
    
    bzip2Checkbox = new JCheckBox("Use bzip2 compression method");
    descriptionField = new ExtendedTextField();
    maintainerField = new ExtendedTextField();
    architectureCheckbox = new JCheckBox("Set architecture: ");
    architectureField = new ExtendedTextField(15);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    // This panel is the listener, so the checkbox toggles arrive in actionPerformed above.
    architectureCheckbox.addActionListener(this);
  }

  private void updateArchitectureField() {
    architectureField.setEnabled(architectureCheckbox.isSelected());
  }

  @Override
  protected void addConfigFilesOption(JPanel panel) {
    super.addConfigFilesOption(panel);
    HelpTextPanel.addWithHelp(bzip2Checkbox, "spanx", panel, "bzip2 compression is much slower but more efficient than the standard gzip compression.");
  }

  @Override
  protected void addDependenciesOption(JPanel panel) {
    super.addDependenciesOption(panel);

    panel.add(new JLabel("Archive description:"), "newline unrel");
    HelpTextPanel.addWithHelp(wrapTextField(descriptionField), "growx", panel, "You can optionally enter a descriptive text that will be displayed by package managers.");

    panel.add(new JLabel("Maintainer email:"));
    HelpTextPanel.addWithHelp(wrapTextField(maintainerField), "growx", panel, "You can optionally enter an email address that will be displayed by package managers.");

    // The checkbox and field are added as one row, and the field follows the checkbox through
    // updateArchitectureField.
    HelpTextPanel.addCheckBoxWithHelp(architectureCheckbox, wrapTextField(architectureField), "", panel, "By default, the architecture of the target system is not restricted, here you can change it to a specific value like <tt>i386</tt>.");
  }

  @Override
  protected void addConfigSummaryRows(List<String[]> list, MediaFile configItem) {
    super.addConfigSummaryRows(list, configItem);
    DebianMedia config = (DebianMedia)configItem;
    list.add(new String[]{"Use bzip2 compression method", SummaryUtil.formatBoolean(config.isBzip2Compression())});
    list.add(new String[]{"Archive description", StringUtil.toDisplayString(config.getDescription(false))});
    list.add(new String[]{"Maintainer email", StringUtil.toDisplayString(config.getMaintainerEmail(false))});
    // With the flag unset the row reads "all" whatever text is stored, and otherwise it shows the
    // stored architecture.
    list.add(new String[]{"Architecture", config.isArchitectureSet() ? StringUtil.toDisplayString(config.getArchitecture(false)) : "all"});
  }
}

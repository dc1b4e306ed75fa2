/*
 * Abstract base step for Linux package media that adds a titled "Media Options" section, with a
 * config-files checkbox and a dependencies field, to the installation step. createComponents
 * creates both widgets, so it must run before addMediaOptions, loadSettings or saveSettings use
 * them. loadSettings and saveSettings call the superclass first. They then copy the two values
 * between the widgets and the LinuxPackageConfig obtained by casting the wizard's current media.
 * addConfigSummaryRows appends two rows describing whichever media file it is given.
 */
package com.install4j.gui.views.linux;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.LinuxPackageConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.common.MediaInstallationStep;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Shared step for Linux package media. addMediaOptions calls the hooks addConfigFilesOption and
 * then addDependenciesOption, and subclasses override these to append their own rows to the same
 * section.
 */
public abstract class UnixMediaPanel extends MediaInstallationStep {
  /**
   * Stays null until createComponents runs.
   */
  private JCheckBox configFilesCheckbox;
  private JTextField dependenciesField;

  protected UnixMediaPanel(MediaWizard wizard) {
    super(wizard);
  }

  @Override
  protected String getInstallationDirHelp() {
    return "The absolute directory where your application should be installed, for example <tt>/opt/myapp</tt>."
        + "<p>Unlike for installers, there is no standard location for installed applications like <tt>/opt</tt> that is provided by the package manager, so you have to specify a full path.</p>";
  }

  @Override
  protected void addMediaOptions(JPanel panel) {
    // The layout wraps after two columns, so each label and field pair forms one row.
    JPanel mediaOptionsPanel = createTitledPanel("Media Options", new MigLayout("insets 0, wrap", "[][grow]"));
    // The order fixes the rows. The checkbox spans both columns and fills the first row, then the
    // dependencies label and field form the next row.
    addConfigFilesOption(mediaOptionsPanel);
    addDependenciesOption(mediaOptionsPanel);
    // "growx" lets the titled section stretch with the outer panel's width.
    panel.add(mediaOptionsPanel, "growx");
  }

  /**
   * Overrides that call super first, like the Debian panel, add their rows after this checkbox.
   */
  protected void addConfigFilesOption(JPanel panel) {
    HelpTextPanel.addWithHelp(configFilesCheckbox, "spanx", panel, "If selected, all files that have an overwrite policy \"Never\" from their configuration in the <a href=\"install4j.concepts.files\">distribution tree</a> "
        + "are marked as config files. When updating the package through the package manager, those files will not be changed and they are kept when the package is removed.");
  }

  protected void addDependenciesOption(JPanel panel) {
    // The label takes the first column and the field goes in the growing second one, which
    // completes a row under the two-column wrap.
    panel.add(new JLabel("Dependencies:"));
    HelpTextPanel.addWithHelp(wrapTextField(dependenciesField), "growx", panel, "You can optionally enter a comma-separated list of packages whose availability will have to be ensured by the package management at installation time.");
  }

  @Override
  protected String getDirectoryLabel() {
    return "Directory:";
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    configFilesCheckbox = new JCheckBox("Register files with overwrite policy \"Never\" as config files");
    dependenciesField = new ExtendedTextField();
  }

  @Override
  public void loadSettings() {
    // getMediaConfig casts the wizard's media, so media that is not a LinuxPackageConfig throws
    // ClassCastException here.
    super.loadSettings();
    LinuxPackageConfig config = getMediaConfig();
    configFilesCheckbox.setSelected(config.isRegisterConfigFiles());
    dependenciesField.setText(config.getDependencies(false));
  }

  @Override
  public void saveSettings() {
    super.saveSettings();

    LinuxPackageConfig config = getMediaConfig();
    // The checkbox state is stored directly; the text is the only value that is cleaned up.
    config.setRegisterConfigFiles(configFilesCheckbox.isSelected());
    // The dependencies list is trimmed before storing.
    config.setDependencies(dependenciesField.getText().trim());
  }

  private LinuxPackageConfig getMediaConfig() {
    return (LinuxPackageConfig)getWizard().getMedia();
  }

  @Override
  protected void addConfigSummaryRows(List<String[]> list, MediaFile configItem) {
    super.addConfigSummaryRows(list, configItem);

    // The passed configItem is used rather than the wizard's current media, so the summary can
    // describe any media file that is a LinuxPackageConfig.
    LinuxPackageConfig config = (LinuxPackageConfig)configItem;
    list.add(new String[]{"Register files with overwrite policy \"Never\" as config files", SummaryUtil.formatBoolean(config.isRegisterConfigFiles())});
    list.add(new String[]{"Dependencies", StringUtil.toDisplayString(config.getDependencies(false))});
  }
}

/*
 * Wizard step for RPM package media that adds operating system and architecture fields to the Unix
 * media options of the superclass. Values move between the fields and RpmMedia on load and on
 * save, after the superclass has done its part. Both fields must be nonblank to pass validation,
 * and both appear in the configuration summary.
 */
package com.install4j.gui.views.linux;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.RpmMedia;
import com.install4j.gui.views.media.MediaWizard;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RpmPackagePanel extends UnixMediaPanel {
  private ExtendedTextField osField;
  private ExtendedTextField archField;

  public RpmPackagePanel(MediaWizard wizard) {
    super(wizard);
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    RpmMedia config = getMediaConfig();
    osField.setText(config.getOperatingSystem(false));
    archField.setText(config.getArchitecture(false));
  }

  @Override
  public void saveSettings() {
    super.saveSettings();
    RpmMedia config = getMediaConfig();
    // Both values are stored as typed, without trimming.
    config.setOperatingSystem(osField.getText());
    config.setArchitecture(archField.getText());
  }

  private RpmMedia getMediaConfig() {
    // Assumes the wizard's media is an RpmMedia, and otherwise throws ClassCastException.
    return (RpmMedia)getWizard().getMedia();
  }

  @Override
  public boolean validateInput() {
    // The && chain stops at the first empty field, so the architecture is checked only when the
    // operating system is filled. Superclass validation runs only when both are filled.
    return checkNotEmpty(getName(), osField, "Please enter the operating system") &&
        checkNotEmpty(getName(), archField, "Please enter the architecture") &&
        super.validateInput();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    osField = new ExtendedTextField(15);
    archField = new ExtendedTextField(15);
  }

  @Override
  protected void addDependenciesOption(JPanel panel) {
    super.addDependenciesOption(panel);

    // "newline unrel" starts a new row with an unrelated gap, which separates these fields from
    // the inherited dependency options.
    panel.add(new JLabel("Operating system:"), "newline unrel");
    HelpTextPanel.addWithHelp(wrapTextField(osField), panel, "By default, the operating system of the RPM is set to \"linux\", here you can change it to something else.");

    panel.add(new JLabel("Architecture:"));
    HelpTextPanel.addWithHelp(wrapTextField(archField), panel, "By default, the architecture is set to \"i386\", here you can change it to something else.");
  }

  @Override
  protected void addConfigSummaryRows(List<String[]> list, MediaFile configItem) {
    super.addConfigSummaryRows(list, configItem);
    RpmMedia config = (RpmMedia)configItem;
    // The display strings come from the stored config item, not from the current field text.
    list.add(new String[]{"Operating system", StringUtil.toDisplayString(config.getOperatingSystem(false))});
    list.add(new String[]{"Architecture", StringUtil.toDisplayString(config.getArchitecture(false))});
  }
}

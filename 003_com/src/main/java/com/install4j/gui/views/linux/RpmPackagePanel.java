package com.install4j.gui.views.linux;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.fields.StandardTextField;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.MediaConfig;
import com.install4j.config.media.RpmMediaConfig;
import com.install4j.gui.views.media.MediaWizard;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * RPM package step. Adds operating system and architecture, both of which are required.
 */
public class RpmPackagePanel extends UnixMediaPanel {
  private StandardTextField osField;
  private StandardTextField archField;

  public RpmPackagePanel(MediaWizard containerPanel) {
    super(containerPanel);
  }

  @Override
  public void readConfig() {
    super.readConfig();
    RpmMediaConfig config = getMediaConfig();
    osField.setText(config.getOperatingSystem(false));
    archField.setText(config.getArchitecture(false));
  }

  @Override
  public void writeConfig() {
    super.writeConfig();
    RpmMediaConfig config = getMediaConfig();
    // Both values are stored as typed, without trimming.
    config.setOperatingSystem(osField.getText());
    config.setArchitecture(archField.getText());
  }

  private RpmMediaConfig getMediaConfig() {
    return (RpmMediaConfig)getWizard().getSelectedMedia();
  }

  @Override
  public boolean checkInput() {
    // Checks run in this order: operating system, architecture, then superclass. Each later check
    // is skipped once one fails.
    return checkFieldNotEmpty(showErrors, osField, "Please enter the operating system") &&
        checkFieldNotEmpty(showErrors, archField, "Please enter the architecture") &&
        super.checkInput();
  }

  @Override
  protected void createControls() {
    super.createControls();
    osField = new StandardTextField(15);
    archField = new StandardTextField(15);
  }

  @Override
  protected void addDependenciesOption(JPanel panel) {
    super.addDependenciesOption(panel);

    // "newline unrel" starts a new row with an unrelated gap, which separates these fields from
    // the dependencies row.
    panel.add(new JLabel("Operating system:"), "newline unrel");
    HelpTextPanel.addPlainFieldWithHelp(wrapTextField(osField), panel, "By default, the operating system of the RPM is set to \"linux\", here you can change it to something else.");

    panel.add(new JLabel("Architecture:"));
    HelpTextPanel.addPlainFieldWithHelp(wrapTextField(archField), panel, "By default, the architecture is set to \"i386\", here you can change it to something else.");
  }

  @Override
  protected void addConfigSummaryRows(List<String[]> list, MediaConfig configItem) {
    super.addConfigSummaryRows(list, configItem);
    RpmMediaConfig config = (RpmMediaConfig)configItem;
    list.add(new String[]{"Operating system", StringUtil.toDisplayString(config.getOperatingSystem(false))});
    list.add(new String[]{"Architecture", StringUtil.toDisplayString(config.getArchitecture(false))});
  }
}

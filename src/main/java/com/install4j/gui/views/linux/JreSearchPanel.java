/*
 * Wizard step for Unix media with a single option: whether a 64-bit JRE is required. A checkbox is
 * bound to the media's require64Bit flag, the content panel explains why the choice exists, and
 * printSummary prints the flag as a one-row table. The launchersOnly flag only changes the
 * subtitle.
 */
package com.install4j.gui.views.linux;

import com.welneria.internal.gui.TextLabel;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.UnixMediaConfig;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;

import java.io.PrintWriter;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSearchPanel extends MediaWizardStep {
  public static final String JRE_SEARCH_TITLE = "JRE Search Options";
  public static final String REQUIRE_64BIT_NAME = "require64Bit";
  /**
   * The step is registered under its own class name.
   */
  private static final String CONFIG_CLASS_NAME = JreSearchPanel.class.getName();

  private JCheckBox require64BitCheckbox;
  /**
   * When true, the subtitle leaves out the installer, because the options then apply to launchers
   * only.
   */
  private boolean launchersOnly;

  public JreSearchPanel(MediaWizard wizard, boolean launchersOnly) {
    super(wizard, CONFIG_CLASS_NAME);
    this.launchersOnly = launchersOnly;
    // launchersOnly is assigned before initialize() because getSubtitle depends on it.
    initialize();
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    UnixMediaConfig config = getSearchConfig();
    require64BitCheckbox.setSelected(config.isRequire64Bit());
  }

  @Override
  public void saveSettings() {
    // Unlike loadSettings, this does not call super.saveSettings(); only the checkbox value is
    // stored.
    getSearchConfig().setRequire64Bit(require64BitCheckbox.isSelected());
  }

  private UnixMediaConfig getSearchConfig() {
    // Assumes the wizard's media is a UnixMediaConfig, and otherwise throws ClassCastException.
    return (UnixMediaConfig)getWizard().getMedia();
  }

  @Override
  public String getTitle() {
    return JRE_SEARCH_TITLE;
  }

  @Override
  protected String getSubtitle() {
    // With launchersOnly false this reads "Configure JRE search options for launchers and
    // installer". With it true, the text ends after "launchers".
    return "Configure JRE search options for launchers" + (launchersOnly ? "" : " and installer");
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    require64BitCheckbox = new JCheckBox("Require a 64-bit JRE");
    require64BitCheckbox.setName(REQUIRE_64BIT_NAME);
  }

  @Override
  protected JPanel createContentPanel() {
    // One growing column with no outer insets and a wrap after each component, so the text and the
    // checkbox sit on separate rows.
    JPanel searchPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    
    // The explanation fills the row width, and "wrap para" leaves a paragraph gap before the
    // checkbox.
    searchPanel.add(
        new TextLabel("Unix media files do not have an inherent bitness and will work with both 32-bit and 64-bit JREs. If your application requires a 64-bit JRE, "
            + "you can enable this restriction here."),
            "growx, wrap para"
    );
    searchPanel.add(require64BitCheckbox);
    return searchPanel;
  }

  @Override
  public void printSummary(PrintWriter writer, MediaFile configItem) {
    // Reads the passed config item rather than the wizard's current media, so it reports what is
    // stored in that item.
    UnixMediaConfig config = (UnixMediaConfig)configItem;
    SummaryUtil.printTable(writer, new String[][]{
        new String[]{"Require a 64-bit JRE", SummaryUtil.formatBoolean(config.isRequire64Bit())}
    });
  }
}

/*
 * Bundled-JRE wizard step for Linux media that adds a platform setting to the inherited JDK
 * override row. The platform can be typed in, or picked from a list. For the list, the browse
 * button looks up the configured release through the JDK provider registry while a progress dialog
 * is shown, then offers that release's platforms. The label, field and button are enabled together
 * with the override checkbox. loadSettings and saveSettings move the platform between the field
 * and the media's JreBundleConfig after the superclass has done its part.
 */
package com.install4j.gui.views.linux;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.ListSelectionDialog;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.install4j.DialogUtil;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.jre.BundledJreStep;
import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.jdk.JdkSourceConfig;
import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jdk.spi.JdkReleaseNode;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JreBundlePlatformPanel extends BundledJreStep {
  public static final String PLATFORM_LABEL_NAME = "platformLabel";
  public static final String PLATFORM_BUTTON_NAME = "choosePlatformButton";

  private ExtendedTextField platformField;
  private JButton choosePlatformButton;

  public JreBundlePlatformPanel(MediaWizard wizard, String bundleName) {
    super(wizard, bundleName);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    platformField = new ExtendedTextField();
    choosePlatformButton = ButtonFactory.createBrowseButton();
    choosePlatformButton.setName(PLATFORM_BUTTON_NAME);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    choosePlatformButton.addActionListener(e ->
        choosePlatform()
    );
  }

  private void choosePlatform() {
    // The config is read once before the lookup, so the lookup and the warning text use the same
    // release key.
    JdkSourceConfig sourceConfig = getJdkSourceConfig();
    try {
      List<String> platforms = ProgressRunner.runWithProgress("Finding release", getDialogParent(), () -> {
        // The provider is found by its id and the release by its config key. A release that cannot
        // be found yields null, which is handled below instead of raising an error.
        JdkReleaseNode releaseNode = JdkProviderRegistry.INSTANCE.findProvider(sourceConfig.getProviderId()).getByConfigKey(sourceConfig.getReleaseConfigKey());
        if (releaseNode != null)
          return releaseNode.getPlatforms();
        else
          return null;
      });
      // A null list means the release was not found. The user is warned and the platform field is
      // left unchanged.
      if (platforms == null) {
        DialogUtil.showMessage(this, "Release not found", "The configured release \"" + sourceConfig.getReleaseConfigKey() + "\" was not found.", JOptionPane.WARNING_MESSAGE);
      } else {
        ListSelectionDialog<String> dialog = new ListSelectionDialog<>(getDialogParent(), platforms, "Select Platform", "Available platforms in the selected release:", 400, 500);
        dialog.setVisible(true);
        // Closing the dialog without a choice keeps the current text. If the progress dialog is
        // cancelled, the catch below also leaves the field unchanged.
        if (!dialog.isCanceled()) {
          platformField.setText(dialog.getSelectedValue());
        }
      }
    } catch (ProgressRunner.CanceledException e) {
      // search was cancelled
    }
  }

  @Override
  protected String getHelpHtml() {
    // The Linux library note comes before the inherited help HTML, separated by a paragraph tag.
    return "JRE bundles may not work on specialized Linux distributions where common libraries for the selected bitness are not installed.<p>" + super.getHelpHtml();
  }

  @Override
  protected void addJdkOverrideRow(JPanel panel, JComponent moduleChooser) {
    super.addJdkOverrideRow(panel, moduleChooser);

    JLabel platformLabel = new JLabel("Platform:");
    // The fixed names on the label and the button are public constants, so other code can find
    // these components by name.
    platformLabel.setName(PLATFORM_LABEL_NAME);
    // The label, field and button all follow the override checkbox.
    panel.add(ComponentLayout.bindEnabled(platformLabel, getOverrideJdkCheckBox()), "split");
    HelpTextPanel.addWithHelp(ButtonFactory.createBrowsePanel(
        wrapTextField(ComponentLayout.bindEnabled(platformField, getOverrideJdkCheckBox())),
        ComponentLayout.bindEnabled(choosePlatformButton, getOverrideJdkCheckBox())
        ), "growx|wrap", panel, "The platform for the JRE bundle as recognized by the JDK bundle provider."
        + "<p>Common platforms are " + CommonPlatforms.LINUX_AMD64 + " and " + CommonPlatforms.LINUX_X86
        + ". Use the selector button to choose from the platforms that are available for the selected release."
    );
  }

  @Override
  protected void addGeneratedSummaryEntries(List<String[]> list) {
    super.addGeneratedSummaryEntries(list);

    // The platform is read from the stored bundle config, not from the field, so unsaved edits are
    // not shown.
    list.add(new String[]{"JRE bundle platform", getBundleConfig().getPlatform(false)});
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    platformField.setText(getBundleConfig().getPlatform(false));
  }

  @Override
  public void saveSettings() {
    super.saveSettings();
    // Leading and trailing blanks are removed before the platform is stored.
    getBundleConfig().setPlatform(platformField.getText().trim());
  }


  private JreBundleConfig getBundleConfig() {
    // Reads the bundle config from the parent view's media on every call, without keeping a copy.
    return getParentView().getMedia().getJreBundleConfig();
  }
}

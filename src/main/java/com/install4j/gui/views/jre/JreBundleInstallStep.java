/*
 * Edits how the bundled JRE of the parent view's media file is delivered, reading and writing its
 * JreBundleConfig through getBundleConfig on every access. loadSettings copies the config into the
 * type radios, URL field and three checkboxes, and saveSettings writes them all back. The step
 * registers itself as the radio group's listener, so a radio click reaches actionPerformed and
 * then updateEnabledStates, which activate also calls. validateInput asks for a URL only for an
 * enabled DYNAMIC bundle. supportsDynamicBundle decides together whether the install options
 * panel, the direct download checkbox, the titled border and three summary rows exist.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.text.TextUtil;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleType;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.wizard.WizardContainer;
import com.install4j.gui.views.wizard.WizardStep;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard step for how the bundled JRE is delivered: statically included, or downloaded from a URL.
 * It is skipped entirely while JRE bundling is disabled.
 */
public class JreBundleInstallStep extends WizardStep {
    private static final String ID = JreBundleInstallStep.class.getName();
    public static final String TITLE = "JRE bundle installation";

    /**
     * These names are given to the matching components with setName in createComponents.
     */
    public static final String HTTP_DOWNLOAD_URL_TEXT_FIELD_NAME = "httpDownloadUrlTextField";
    public static final String SHARED_CHECK_BOX_NAME = "sharedCheckBox";
    public static final String DIRECT_DOWNLOAD_CHECK_BOX_NAME = "directDownloadCheckBox";
    public static final String INSTALL_ONLY_IF_NECESSARY_CHECK_BOX_NAME = "installOnlyIfNecessaryCheckBox";

    /**
     * The selected type drives validation, the summary rows and whether the URL field and direct
     * download checkbox are enabled.
     */
    private EnumRadioButtonGroup<JreBundleType> bundleTypeGroup;
    private JTextField urlField;
    private JCheckBox sharedCheckBox;
    private JCheckBox directDownloadCheckBox;
    private JCheckBox installOnlyIfNecessaryCheckBox;

    public JreBundleInstallStep(WizardContainer viewContext) {
        super(viewContext, ID);
        initialize();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getSubtitle() {
        return "Choose options for the installation of the JRE bundle";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Clicks on the bundle type radios only refresh enabled states; all other events go to the
        // superclass.
        if (bundleTypeGroup.containsSource(source)) {
            updateEnabledStates();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void loadSettings() {
        // The superclass loads first, then the step's own fields are filled from the current
        // bundle config.
        super.loadSettings();
        JreBundleConfig bundleConfig = getBundleConfig();
        bundleTypeGroup.setSelected(bundleConfig.getBundleType());
        urlField.setText(bundleConfig.getDownloadUrl(false));
        sharedCheckBox.setSelected(bundleConfig.isShared());
        directDownloadCheckBox.setSelected(bundleConfig.isDirectDownload());
        // Enabled states are not recalculated here; activate and radio clicks take care of that.
        installOnlyIfNecessaryCheckBox.setSelected(bundleConfig.isInstallOnlyIfNecessary());
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // Every field is written whatever the type, so a URL typed for DYNAMIC stays in the config
        // after switching to the static type.
        JreBundleConfig bundleConfig = getBundleConfig();
        bundleConfig.setBundleType(bundleTypeGroup.getSelected());
        // The URL is stored as typed, without trimming.
        bundleConfig.setDownloadUrl(urlField.getText());
        bundleConfig.setShared(sharedCheckBox.isSelected());
        bundleConfig.setDirectDownload(directDownloadCheckBox.isSelected());
        bundleConfig.setInstallOnlyIfNecessary(installOnlyIfNecessaryCheckBox.isSelected());
    }

    @Override
    public void activate() {
        super.activate();
        // Bundling can be switched on or off on another step, so enabled states are recomputed
        // whenever this step is shown.
        updateEnabledStates();
    }

    @Override
    public boolean validateInput() {
        // Superclass checks run first and can reject input before the bundle checks.
        if (!super.validateInput()) {
            return false;
        }
        // With bundling disabled, nothing here is checked. Otherwise a DYNAMIC bundle requires a
        // non-empty download URL.
        if (!isJreBundleEnabled()) return true;
        // Example: bundling enabled, DYNAMIC selected and an empty URL field fails here; STATIC
        // with an empty field passes.
        if (bundleTypeGroup.isSelected(JreBundleType.DYNAMIC) && !checkNotEmpty(urlField)) {
            return false;
        }
        return true;
    }

    @Override
    protected void reportError(@NotNull String reason, JComponent comp) {
        // Validation can run while another step is visible. Switching to this step first makes the
        // error point at a visible component.
        if (!this.isShowing()) {
            showStep(getName());
        }
        super.reportError(reason, comp);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        bundleTypeGroup = new EnumRadioButtonGroup<>(JreBundleType.values());
        urlField = new com.welneria.internal.gui.text.ExtendedTextField(" ");
        urlField.setName(HTTP_DOWNLOAD_URL_TEXT_FIELD_NAME);
        sharedCheckBox = new JCheckBox("Install as a shared JRE");
        sharedCheckBox.setName(SHARED_CHECK_BOX_NAME);
        directDownloadCheckBox = new JCheckBox("Start download without user confirmation, if necessary");
        directDownloadCheckBox.setName(DIRECT_DOWNLOAD_CHECK_BOX_NAME);
        installOnlyIfNecessaryCheckBox = new JCheckBox("Install only if no other suitable JRE is found");
        installOnlyIfNecessaryCheckBox.setName(INSTALL_ONLY_IF_NECESSARY_CHECK_BOX_NAME);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The step itself is the listener, so radio clicks come back to actionPerformed above.
        bundleTypeGroup.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        // One filling column with wrap puts each panel on its own full-width row.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]"));
        mainPanel.add(createBundleTypePanel());
        // The install options panel only exists when dynamic bundles are supported.
        if (supportsDynamicBundle()) {
            mainPanel.add(createInstallOptionsPanel());
        }
        return mainPanel;
    }

    private JPanel createBundleTypePanel() {
        // The titled border is only used when dynamic bundles are supported.
        JPanel bundleTypePanel = supportsDynamicBundle() ? ComponentLayout.createTitledPanel("Bundle Type") : new JPanel();
        // The URL label sits in the first column and the URL field stretches in the growing second
        // column.
        bundleTypePanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        bundleTypePanel.add(new TextLabel("It is recommended to choose the static bundle option to include a JRE " +
                "directly in the media file. This guarantees that a suitable JRE is always available."), "spanx, growx, wrap para");
        bundleTypeGroup.addTo(bundleTypePanel, "spanx|");
        // The label follows the URL field's enabled state, so it greys out together with the
        // field.
        bundleTypePanel.add(ComponentLayout.bindEnabled(new JLabel("HTTP download URL:"), urlField), "gapleft " + INDENT);
        HelpTextPanel.addWithHelp(wrapTextField(urlField), "growx", bundleTypePanel, "To enable the download on demand, you have to locate the corresponding <tt>.tar.gz</tt> bundle archive and " +
                "place it on a server so that this URL will point to the bundle archive. The URL has to be of the " +
                "form <tt>https://myserver.com/path/windows-x86-1.8.0_191.tar.gz</tt>." +
                "<p>Use the <tt>Copy Bundle File</tt> button on the \"Bundled JRE\" step to copy a pre-created " +
                "JRE bundle to a selected directory."
                        + "</p>"
        );

        // The direct download option only appears when dynamic bundles are supported; the summary
        // rows follow the same condition.
        if (supportsDynamicBundle()) {
            HelpTextPanel.addWithHelp(directDownloadCheckBox, "spanx, gapleft " + INDENT, bundleTypePanel, "By default, if the installer determines that there is no suitable JRE present, it will ask the user whether the JRE should be downloaded." +
                    " If this option is selected, that confirmation is skipped and the download starts immediately.");
        }
        return bundleTypePanel;
    }

    private JPanel createInstallOptionsPanel() {
        // The titled panel's layout is replaced with a single wrapping column, so each checkbox
        // gets its own row.
        JPanel installOptionsPanel = ComponentLayout.createTitledPanel("Installation options");
        installOptionsPanel.setLayout(new MigLayout("insets 0, wrap", "[]"));
        HelpTextPanel.addWithInlineHelp(sharedCheckBox, installOptionsPanel,
                "If selected, the JRE bundle will be installed to a shared directory where launchers generated by install4j can find them. " +
                        "Shared JRE bundles will not be uninstalled.");
        HelpTextPanel.addWithInlineHelp(installOnlyIfNecessaryCheckBox, installOptionsPanel,
                "To save disk space, the installation of a bundled JRE can be skipped if another suitable JRE is found.");
        return installOptionsPanel;
    }

    private void updateEnabledStates() {
        // Example: bundling enabled with STATIC selected enables the radios, shared and
        // install-only boxes but disables the URL and direct download; bundling off disables all
        // of them even if DYNAMIC is selected.
        boolean enabled = isJreBundleEnabled();
        sharedCheckBox.setEnabled(enabled);
        installOnlyIfNecessaryCheckBox.setEnabled(enabled);
        bundleTypeGroup.setEnabled(enabled);
        // The URL and direct download options only apply to DYNAMIC bundles, and everything is
        // disabled while bundling is off.
        final boolean dynamicEnabled = enabled && bundleTypeGroup.isSelected(JreBundleType.DYNAMIC);
        urlField.setEnabled(dynamicEnabled);
        directDownloadCheckBox.setEnabled(dynamicEnabled);
    }

    private boolean isJreBundleEnabled() {
        // Read from the config on each call, so a change saved by another step is seen the next
        // time this runs.
        return getBundleConfig().isBundleEnabled();
    }

    protected boolean supportsDynamicBundle() {
        // Subclass hook. Returning false also drops the shared, install-only and direct download
        // summary rows, although those values are still loaded and saved.
        return true;
    }

    @Override
    public void printSummary(PrintWriter pw, MediaFile config) {
        List<String[]> entries = new ArrayList<>();
        // Rows come from the parent view's media through getBundleConfig; the config argument is
        // not read.
        addSummaryEntries(entries);
        // With bundling disabled the list is empty, so an empty table is printed.
        SummaryUtil.printTable(pw, entries);
    }

    @Override
    public boolean isSkipped() {
        // Same condition as isJreBundleEnabled, so a disabled bundle hides the whole step.
        return !getBundleConfig().isBundleEnabled();
    }

    private void addSummaryEntries(List<String[]> entries) {
        JreBundleConfig bundleConfig = getBundleConfig();
        if (bundleConfig.isBundleEnabled()) {
            // Only enabled bundles produce rows, and the URL row appears only for DYNAMIC bundles.
            JreBundleType bundleType = bundleConfig.getBundleType();
            // Uses the type's display name rather than the enum constant name.
            entries.add(new String[]{"Bundle type", bundleType.getDisplayName()});
            if (bundleType == JreBundleType.DYNAMIC) {
                // The raw URL is escaped before it goes into the summary table.
                entries.add(new String[]{"HTTP download URL", TextUtil.escape(bundleConfig.getDownloadUrl(false))});
            }

            if (supportsDynamicBundle()) {
                // These three rows are printed for STATIC bundles too, as long as dynamic bundles
                // are supported.
                entries.add(new String[]{"Install as shared JRE", SummaryUtil.formatBoolean(bundleConfig.isShared())});
                entries.add(new String[]{"Install only if no other suitable JRE is found", SummaryUtil.formatBoolean(bundleConfig.isInstallOnlyIfNecessary())});
                entries.add(new String[]{"Start download without user confirmation, if necessary", SummaryUtil.formatBoolean(bundleConfig.isDirectDownload())});
            }
        }
    }

    private JreBundleConfig getBundleConfig() {
        // Shared by every method here; nothing is cached, so each call goes through the parent
        // view's current media.
        return getParentView().getMedia().getJreBundleConfig();
    }
}

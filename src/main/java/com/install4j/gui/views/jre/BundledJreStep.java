/*
 * Wizard step that lets the user choose how a JRE is bundled with a media file: no bundle, a
 * pre-created bundle picked from a combo or typed as a path, or a bundle generated from a JDK plus
 * extra modules. loadSettings copies the media file's JreBundleConfig into the widgets,
 * saveSettings writes them back, and validateInput keeps the user on the step while a pre-created
 * source lacks a bundle. The combo's index layout is shared state across methods: index 1 stands
 * for the manual path field and indices from 2 hold JreBundleEntry items, which
 * restoreJreSelection rebuilds from JreBundleManager. Listeners tie enabled and visible state to
 * the source radios, the combo and the override checkbox. Protected hooks let subclasses change
 * Pack200 support, the JDK source, the JDK override row and the summary rows.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.gui.ActionButton;
import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.text.TextUtil;
import com.melmedor.config.ConfigBean;
import com.install4j.DialogUtil;
import com.install4j.config.VariableResolver;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jdk.JreBundlesConfig;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleEntry;
import com.install4j.config.jre.JreBundleManager;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.jdk.IncludedModulesButton;
import com.install4j.gui.views.jdk.JdkChooserPanel;
import com.install4j.gui.views.jdk.JdkSourceConfigProvider;
import com.install4j.gui.views.modules.ModuleListPanel;
import com.install4j.gui.views.wizard.WizardContainer;
import com.install4j.gui.views.wizard.WizardStep;
import com.install4j.jdk.JdkInfo;
import com.install4j.jdk.JdkSourceConfig;
import com.install4j.jdk.ModuleInfoParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

/**
 * Implements JdkSourceConfigProvider so it can pass itself to ModuleListPanel, and its
 * ModulesButton, as the source of JDK information.
 */
public class BundledJreStep extends WizardStep implements JdkSourceConfigProvider {

    /**
     * Step identifier given to the superclass and to showStep, so validation can bring this step
     * back to the front.
     */
    private static final String ID = BundledJreStep.class.getName();

    /**
     * Names set on the combo and manual text field via setName, so the components can be located
     * by name.
     */
    public static final String JRE_COMBO_NAME = "jres";
    public static final String JRE_MANUAL_TEXT_FIELD_NAME = "jreManualTextField";

    public static final String TITLE = "Bundled JRE";

    private EnumRadioButtonGroup<JreBundleSource> sourceGroup;
    private JComboBox<Object> jreCombo;
    private JTextField jreManualField;
    private JButton copyBundleButton;
    /**
     * Passed to JreBundleManager.getComboBoxItems on every rebuild of the combo.
     */
    private String bundleName;
    private ActionButton createJreButton;
    /**
     * Wrapper around jreManualField; the combo listener shows it only while index 1 is selected.
     */
    private JComponent manualFieldPanel;
    private JCheckBox pack200CheckBox;
    private JCheckBox overrideJdkCheckBox;
    private JdkChooserPanel jdkReleaseChooser;
    private IncludedModulesButton modulesButton;
    public static final String COPY_BUNDLE_FILE_LABEL = "Copy Bundle File";
    private ModuleListPanel moduleChooser;

    public BundledJreStep(WizardContainer view, String bundleName) {
        super(view, ID);
        this.bundleName = bundleName;
        initialize();
    }

    @Override
    public boolean validateInput() {
        // Checks apply only to the pre-created source. Index 0 gives "choose a JRE". Index 1 with
        // a blank or whitespace-only path gives "enter the name".
        if (sourceGroup.isSelected(JreBundleSource.PRE_CREATED)) {
            if (jreCombo.getSelectedIndex() < 1) {
                showStep(ID);
                jreCombo.requestFocus();
                DialogUtil.showMessage(getDialogParent(), "Please choose a JRE.", null, JOptionPane.WARNING_MESSAGE);
                return false;
            } else if (jreCombo.getSelectedIndex() == 1 && jreManualField.getText().trim().length() == 0) {
                showStep(ID);
                jreManualField.requestFocus();
                DialogUtil.showMessage(getDialogParent(), "Please enter the name of a JRE bundle file.", null, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void activate() {
        // Rebuilds the combo each time the step is shown, so bundles created or removed elsewhere
        // appear before the user picks one.
        restoreJreSelection();
        super.activate();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        JreBundleConfig jreItem = getConfig().getJreBundleConfig();
        // The source is set before restoreJreSelection and updateModuleChooser, which both depend
        // on it being current.
        sourceGroup.setSelected(jreItem.getSource());
        restoreJreSelection();
        pack200CheckBox.setSelected(jreItem.isUsePack200());
        overrideJdkCheckBox.setSelected(jreItem.isOverrideJdk());
        jdkReleaseChooser.loadFromConfig(jreItem);
        moduleChooser.loadEntries(jreItem.getModulesConfig().getElements());
        // Called explicitly so the module list's enabled state matches the loaded source even if
        // setting the radio fires no action event.
        updateModuleChooser();
    }

    @Override
    public void saveSettings() {
        JreBundleConfig jreItem = getConfig().getJreBundleConfig();

        // Values are written whatever source is selected, so a bundle name chosen earlier is kept
        // while the source is NONE or GENERATED.
        jreItem.setSource(sourceGroup.getSelected());
        String jrePath;
        boolean manualLocation;
        // Maps the combo index to the stored name and manual flag. For example, index 3 stores
        // that entry's name with manual=false. Index 1 stores the trimmed text with manual=true.
        // Index 0 stores an empty name.
        if (jreCombo.getSelectedIndex() > 1) {
            jrePath = selectedJre().getName();
            manualLocation = false;
        } else if (jreCombo.getSelectedIndex() == 1) {
            jrePath = jreManualField.getText().trim();
            manualLocation = true;
        } else {
            jrePath = "";
            manualLocation = false;
        }
        jreItem.setJreBundleName(jrePath);
        jreItem.setManualJreBundle(manualLocation);
        jreItem.setUsePack200(pack200CheckBox.isSelected());
        jreItem.setOverrideJdk(overrideJdkCheckBox.isSelected());

        jdkReleaseChooser.saveToConfig(jreItem);

        moduleChooser.saveEntries(jreItem.getModulesConfig().getElements());
    }

    @NotNull
    @Override
    public JdkSourceConfig getJdkSourceConfig() {
        // With the override unchecked, the JDK defaults from the project's build settings are used
        // instead of the step's chooser.
        return overrideJdkCheckBox.isSelected() ? jdkReleaseChooser : defaultJdk();
    }

    private JreBundlesConfig defaultJdk() {
        return getParentView().getDistributionView().getFrame().getProject().getBuildSettings().getJreBundlesDefaultConfig();
    }

    /**
     * Module files are resolved against the project.
     */
    @Override
    public ProjectConfig getBaseConfig() {
        return getModuleContext();
    }

    protected JCheckBox getOverrideJdkCheckBox() {
        return overrideJdkCheckBox;
    }

    @NotNull
    private JreBundleEntry selectedJre() {
        // Only called when the combo index is above 1, where items are JreBundleEntry instances.
        JreBundleEntry selected = (JreBundleEntry) jreCombo.getSelectedItem();
        assert selected != null;
        return selected;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getSubtitle() {
        return "Bundle a JRE with your application";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // One radio button per JreBundleSource value; createContentPanel places them with their
        // sub-panels.
        sourceGroup = new EnumRadioButtonGroup<>(JreBundleSource.values());
        sourceGroup.setTitle("");

        jreCombo = new JComboBox<>();
        jreCombo.setName(JRE_COMBO_NAME);
        jreManualField = new com.welneria.internal.gui.text.ExtendedTextField();
        jreManualField.setName(JRE_MANUAL_TEXT_FIELD_NAME);
        jreManualField.putClientProperty("showInsertFilePath", true);
        copyBundleButton = new JButton(COPY_BUNDLE_FILE_LABEL);
        // After a bundle is created, the combo is rebuilt. The selection is restored from the
        // stored config, not moved to the new bundle.
        createJreButton = new ActionButton("Create a JRE bundle from an installed JRE or JDK", event -> {
            getProject().createJreBundle(getParentView().getParentWindow());
            restoreJreSelection();
        });
        createJreButton.setLinkStyle(true);
        pack200CheckBox = new JCheckBox("Use Pack200 (Java 8 and lower)");
        overrideJdkCheckBox = new JCheckBox("Override JDK release");
        DistributionView distributionView = getParentView().getDistributionView();
        jdkReleaseChooser = new JdkChooserPanel(distributionView);
        modulesButton = new ModulesButton();
        moduleChooser = new ModuleListPanel(this, distributionView, this);
        // Edits in the module list are reported to the parent view through the "configModified"
        // property.
        moduleChooser.addPropertyChangeListener("configModified", getParentView());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Index 1 shows the manual field, indices above 1 show the copy button, and index 0 hides
        // both.
        jreCombo.addActionListener(e -> {
            manualFieldPanel.setVisible(jreCombo.getSelectedIndex() == 1);
            copyBundleButton.setVisible(jreCombo.getSelectedIndex() > 1);
        });
        copyBundleButton.addActionListener(e -> copyBundleFile());
        JRadioButton preCreatedButton = sourceGroup.getButton(JreBundleSource.PRE_CREATED);
        // These controls are enabled only while the pre-created radio is selected.
        ComponentLayout.bindEnabled(jreCombo, preCreatedButton);
        ComponentLayout.bindEnabled(jreManualField, preCreatedButton);
        ComponentLayout.bindEnabled(copyBundleButton, preCreatedButton);
        ComponentLayout.bindEnabled(createJreButton, preCreatedButton);

        // The JDK selector, release field and chooser button are enabled only while the override
        // box is checked.
        ComponentLayout.bindEnabled(jdkReleaseChooser.getJdkSelector(), overrideJdkCheckBox);
        ComponentLayout.bindEnabled(jdkReleaseChooser.getReleaseTextField(), overrideJdkCheckBox);
        ComponentLayout.bindEnabled(jdkReleaseChooser.getChooserButton(), overrideJdkCheckBox);

        sourceGroup.addActionListener(e -> {
            updateModuleChooser();
        });
        // Initial call sets the module list's enabled state before any radio event occurs.
        updateModuleChooser();
    }

    private void updateModuleChooser() {
        // The module list is enabled only for the generated source. Through bindEnabled chains,
        // this also enables the override checkbox, modules label, modules button and Pack200 box.
        final boolean generated = sourceGroup.isSelected(JreBundleSource.GENERATED);
        ComponentLayout.setEnabledRecursively(moduleChooser, generated);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel radioPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        radioPanel.add(new TextLabel(getIntroHtml()), "growx, wrap para");

        sourceGroup.addButton(radioPanel, JreBundleSource.NONE);
        sourceGroup.addButtonWithConstraints(radioPanel, JreBundleSource.PRE_CREATED, "split");
        radioPanel.add(createJreButton, "gapleft unrel, wrap");
        // The selection panel is indented under the pre-created radio; the modules panel below is
        // indented the same way under the generated radio.
        radioPanel.add(createJreSelectionPanel(), "growx, gapleft " + INDENT);

        sourceGroup.addButtonWithConstraints(radioPanel, JreBundleSource.GENERATED, "wrap");
        radioPanel.add(createModulesPanel(), "grow, pushy, gapleft " + INDENT);

        return radioPanel;
    }

    @Language(value = "HTML")
    protected String getIntroHtml() {
        return "You can <a href=\"install4j.concepts.jreBundles\">bundle a JRE</a> with your application. " +
                getHelpHtml();
    }

    @Language(value = "HTML")
    protected String getHelpHtml() {
        return "The extracted JRE will be placed in the <tt>jre</tt> folder below your " +
                "installation root directory. All launchers in this media file will use this JRE as their first choice.";
    }

    private JPanel createJreSelectionPanel() {
        JPanel jrePanel = new JPanel(new MigLayout("insets 0", "[grow]"));

        manualFieldPanel = wrapTextField(jreManualField);
        jrePanel.add(jreCombo, "split, growx, width 200");
        // The height is capped at the combo's preferred height to keep the row aligned. With
        // MigLayout hidemode 3, a hidden field takes no space.
        HelpTextPanel.addWithHelp(manualFieldPanel, "growx, hidemode 3, width 200, hmax " + jreCombo.getPreferredSize().height + "|hidemode 3", jrePanel,
                "If you enter a relative file name, it will first be checked whether that file exists relative " +
                        "to the install4j project file. If not, it will be searched in <tt>{user home directory}/.install4j8/jres</tt>.<p>" +
                        VariableResolver.HOME_DIRECTORY_DESCRIPTION +
                        "<p>The existence of this bundle file will only be checked at compile time, not by the wizard.");
        jrePanel.add(copyBundleButton, "hidemode 3, hmax " + jreCombo.getPreferredSize().height);
        // Both start hidden; the combo listener reveals one of them when the index becomes 1 or
        // higher.
        manualFieldPanel.setVisible(false);
        copyBundleButton.setVisible(false);

        return jrePanel;
    }

    private JPanel createModulesPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        // The override row's enabled state follows moduleChooser, and the JDK chooser in turn
        // follows the override checkbox.
        addJdkOverrideRow(panel, moduleChooser);

        panel.add(ComponentLayout.bindEnabled(new JLabel("Additional modules:"), moduleChooser), "split");
        panel.add(ComponentLayout.bindEnabled(modulesButton, moduleChooser), "gapleft push, wrap");
        panel.add(moduleChooser, "grow, pushy");

        // Subclasses returning false omit the checkbox here and its row in printSummary.
        if (isPack200Supported()) {
            HelpTextPanel.addWithHelp(ComponentLayout.bindEnabled(pack200CheckBox, moduleChooser), panel,
                    "Pack200 is an effective compression method for JAR files that can be used on JRE bundles up to " +
                            "Java 8, because the JRE ships with a native executable for unpacking these files." +
                            "<p>This compression incurs a one-time overhead that is usually acceptable for " +
                            "installers but may be undesirable for archives where the JAR files " +
                            "are unpacked when a launcher is executed for the first time.");
        }
        return panel;
    }

    /**
     * Overridable so subclasses can lay out or replace the JDK override row.
     */
    protected void addJdkOverrideRow(JPanel panel, JComponent moduleChooser) {
        panel.add(ComponentLayout.bindEnabled(overrideJdkCheckBox, moduleChooser), "split");
        panel.add(ComponentLayout.bindEnabled(jdkReleaseChooser, overrideJdkCheckBox), "growx, wrap");
    }

    /**
     * Always true here; the same hook gates both the Pack200 checkbox and its summary row.
     */
    protected boolean isPack200Supported() {
        return true;
    }

    private void restoreJreSelection() {
        MediaFile config = getConfig();
        // Items depend on the bundle name, the media file architecture and getJdkSource, which is
        // null in this class.
        Object[] items = JreBundleManager.getInstance().getComboBoxItems(bundleName, config.getArchitecture(), getJdkSource());
        jreCombo.setModel(new DefaultComboBoxModel<>(items));

        JreBundleConfig jreItem = config.getJreBundleConfig();
        String currentPath = jreItem.getJreBundleName(false).trim();
        // Searches the bundle entries for the stored name. If none matches, the new
        // DefaultComboBoxModel keeps its first item selected, index 0. validateInput then rejects
        // a pre-created source until the user chooses a bundle.
        if (!jreItem.isManualJreBundle()) {
            // index 0 is "none", index 1 is the manual entry, the pre-created bundles follow
            for (int i = 2; i < items.length; i++) {
                JreBundleEntry item = (JreBundleEntry) items[i];
                if (currentPath.equals(item.getName())) {
                    jreCombo.setSelectedItem(item);
                    break;
                }
            }
        } else {
            // The text is set before selecting index 1; the selection fires the listener that
            // makes the manual field visible.
            jreManualField.setText(currentPath);
            jreCombo.setSelectedIndex(1);
        }
    }

    /**
     * Hook for subclasses to restrict the combo's bundles to a JDK source; null is passed through
     * unchanged.
     */
    protected JreBundleManager.JdkSource getJdkSource() {
        return null;
    }

    @Override
    public void printSummary(PrintWriter pw, MediaFile config) {
        // Reads the MediaFile passed in, not the step's widgets, so unsaved edits on this step are
        // not reflected.
        List<String[]> entries = new ArrayList<>();
        JreBundleConfig jreItem = config.getJreBundleConfig();
        String value = describeBundle(jreItem);
        entries.add(new String[]{getTitle(), value});
        JreBundleSource selectionType = jreItem.getSource();
        // Pre-created adds the escaped bundle name. Generated adds the override release, subclass
        // rows, the modules description when the list is non-empty, and the Pack200 flag when
        // supported.
        if (selectionType == JreBundleSource.PRE_CREATED) {
            entries.add(new String[]{"JRE bundle name", TextUtil.escape(jreItem.getJreBundleName(false))});
        } else if (selectionType == JreBundleSource.GENERATED) {
            if (jreItem.isOverrideJdk()) {
                entries.add(new String[]{"Override JDK release", jreItem.getJdkProviderId() + " " + jreItem.getJdkRelease(false)});
            }
            addGeneratedSummaryEntries(entries);
            if (!jreItem.getModulesConfig().getElements().isEmpty()) {
                entries.add(new String[]{"Additional modules", jreItem.getAdditionalModulesDescription()});
            }
            if (isPack200Supported()) {
                entries.add(new String[]{"Use Pack200 for Java 8 and lower", SummaryUtil.formatBoolean(jreItem.isUsePack200())});
            }
        }
        SummaryUtil.printTable(pw, entries);
    }

    /**
     * Empty hook for subclasses to add rows for the generated source between the override and
     * modules rows.
     */
    protected void addGeneratedSummaryEntries(List<String[]> entries) {

    }

    protected String describeBundle(JreBundleConfig jreItem) {
        String value;
        // An enabled bundle is summarized by its source name; otherwise the value is the formatted
        // false.
        if (jreItem.isBundleEnabled()) {
            value = jreItem.getSource().toString();
        } else {
            value = SummaryUtil.formatBoolean(false);
        }
        return value;
    }

    /**
     * Copies the selected stored bundle to a directory the user chooses, then switches the step to
     * the manual entry pointing at the copy. Each dialog's No or a cancelled chooser returns with
     * nothing changed.
     */
    private void copyBundleFile() {
        JreBundleEntry selectedJre = selectedJre();

        JreBundleManager jreManager = JreBundleManager.getInstance();
        File bundleFile = jreManager.getBundleFile(selectedJre.getName());
        if (!DialogUtil.showOptionDialog(BundledJreStep.this, "Copy JRE bundle",
                "The selected JRE bundle file is located in the default storage directory for JRE bundles:\n\n" +
                        bundleFile.getParent() + "\n\n" +
                        "You can copy this bundle file to another directory, for example to place " +
                        "it under\n" +
                        "source code control.\n\n" +
                        "Do you wish to proceed?", DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
            return;
        }

        // Starts in the project's last directory and stores the chosen one as the new last
        // directory.
        File targetDir = ButtonFactory.chooseDirectory(BundledJreStep.this, getProject().getLastDirectory(), "Choose Target Directory");
        if (targetDir == null) {
            return;
        }
        getProject().setLastDirectory(targetDir);
        // The copy keeps the bundle's file name. An existing file of that name needs an explicit
        // overwrite confirmation.
        File targetFile = new File(targetDir, bundleFile.getName());
        if (targetFile.exists() && !DialogUtil.showOptionDialog(BundledJreStep.this, "Confirm overwrite",
                "The target file\n\n" + targetFile.getPath() + "\n\n" +
                        "exists. Do you wish to overwrite this file?",
                DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
            return;
        }

        try {

            // The task returns false when StreamCopier throws IOException, which leads to the
            // error dialog.
            if (!ProgressRunner.runWithProgress("Copying Bundle File ...", getDialogParent(), () -> {
                try {
                    StreamCopier.copy(bundleFile, targetFile);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }).booleanValue()){
                DialogUtil.showMessage(BundledJreStep.this, "The JRE bundle file could not be copied to\n\n" + targetFile.getPath(), null, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Selecting index 1 makes the manual field visible; the field then receives the copy's
        // full path, which saveSettings stores with manual=true.
        jreCombo.setSelectedIndex(1);
        jreManualField.setText(targetFile.getPath());
    }

    /**
     * Connects IncludedModulesButton to this step's project, JDK config, stored modules and
     * launchers.
     */
    private class ModulesButton extends IncludedModulesButton {
        @Override
        protected void onChanged() {
            // Saves first because getModuleElements reads the stored config, which would
            // otherwise miss unsaved edits on this step.
            BundledJreStep.this.saveSettings();
        }

        @Override
        @NotNull
        protected Project getInstallerFrame() {
            return BundledJreStep.this.getProject();
        }

        @NotNull
        @Override
        protected JdkInfo getJdkInfo() {
            // Returns the overriding JDK chooser or the build-settings default, following the
            // override checkbox.
            return BundledJreStep.this.getJdkSourceConfig();
        }

        @NotNull
        @Override
        protected List<ConfigBean> getModuleElements() {
            // Module elements come from the media file's stored JreBundleConfig, resolved against
            // the module context.
            return ModuleInfoParser.INSTANCE.getJreBundleModules(BundledJreStep.this.getConfig().getJreBundleConfig(), BundledJreStep.this.getModuleContext());
        }

        @NotNull
        @Override
        protected List<LauncherConfig> getLauncherConfigs() {
            // Launchers are taken from the module context, the same project config returned by
            // getBaseConfig.
            return BundledJreStep.this.getModuleContext().getLaunchersConfig().getItems();
        }
    }

    /**
     * The media file shown by the parent view; its JreBundleConfig is read by loadSettings and
     * restoreJreSelection and written by saveSettings.
     */
    private MediaFile getConfig() {
        return getParentView().getMedia();
    }
}

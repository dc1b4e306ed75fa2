/*
 * Base wizard step for the installation directory. It builds a titled panel with a labelled
 * directory field and help text, and offers hooks through which subclasses add directory options,
 * extra fields and summary rows. The two-argument constructor lets a subclass postpone initialize
 * until its own constructor runs. Validation requires a non-empty directory, and the extensions
 * button is shown only when extensions are registered under this class's name.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * <p>Description: A wizard pane that collects the installation directory and options that relate to it.</p>
 */
public abstract class InstallerOptionsPanel extends MediaWizardStep {
    /**
     * Subclasses inherit this value, so validation and extension lookup always use this base
     * class's name.
     */
    protected static final String CLASS_NAME = InstallerOptionsPanel.class.getName();

    public static final String OPTIONS_TITLE = "Installer options";

    private JTextField installDirField;
    private JButton browseButton;

    protected InstallerOptionsPanel(MediaWizard wizard) {
        this(wizard, true);
    }

    /**
     * Passing false skips initialize here, leaving the subclass to call it from its own
     * constructor.
     */
    protected InstallerOptionsPanel(MediaWizard wizard, boolean initPanel) {
        super(wizard, CLASS_NAME);
        if (initPanel)
            initialize();
    }

    @HtmlText
    protected abstract String getDirectoryHelpText();

    @Override
    public void updateButtonVisibility() {
        // Visible only when at least one extension is registered under CLASS_NAME.
        browseButton.setVisible(getExtensionRegistry().getExtensions(CLASS_NAME).size() > 0);
        super.updateButtonVisibility();
    }

    @Override
    public boolean validateInput() {
        // Does not call super.validateInput; the only requirement is a non-empty directory.
        return checkNotEmpty(CLASS_NAME, installDirField, "Please enter the installation directory");
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        installDirField.setText(getWizard().getMedia().getInstallDir(false));
    }

    @Override
    public void saveSettings() {
        getWizard().getMedia().setInstallDir(installDirField.getText());
    }

    @Override
    public String getTitle() {
        return OPTIONS_TITLE;
    }

    @Override
    protected String getSubtitle() {
        return "Configure installer options";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        this.installDirField = new ExtendedTextField();
        this.browseButton = createExtensionsButton(CLASS_NAME);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // Order: directory panel first, then any subclass fields, then the browse button after
        // paragraph spacing.
        contentPanel.add(createDirectoryPanel(), "growx");
        addCustomFields(contentPanel);
        contentPanel.add(browseButton, "newline para");
        return contentPanel;
    }

    protected void addCustomFields(JPanel contentPanel) {
    }

    private JPanel createDirectoryPanel() {
        // Two columns, with labels in the first and growing fields in the second;
        // addDirectoryOptions appends further rows to this same grid.
        JPanel dirPanel = createTitledPanel("Installation Directory", new MigLayout("insets 0, wrap", "[][grow]"));
        dirPanel.add(new JLabel(getDirectoryLabel()));
        HelpTextPanel.addWithHelp(wrapTextField(installDirField), "growx", dirPanel, getDirectoryHelpText());
        addDirectoryOptions(dirPanel);
        return dirPanel;
    }

    protected String getDirectoryLabel() {
        return "Directory name:";
    }

    protected void addDirectoryOptions(JPanel dirPanel) {
    }

    @Override
    public void printSummary(PrintWriter out, MediaFile config) {
        List<String[]> entries = new ArrayList<String[]>();

        // The installation directory row always comes first, and subclass rows follow it.
        entries.add(new String[]{"Installation directory", StringUtil.toDisplayString(config.getInstallDir(false))});

        addSummaryEntries(entries, config);

        SummaryUtil.printTable(out, entries);
    }

    protected void addSummaryEntries(List<String[]> entries, MediaFile config) {
    }
}

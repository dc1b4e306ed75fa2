/*
 * Extends the installation-directory step with an optional custom base directory, made of a
 * checkbox that enables a text field, and stores it on InstallerMedia. The constructor passes
 * false to the superclass so that initialize runs once, from this constructor. loadSettings ticks
 * the box when the trimmed stored value is non-empty, and saveSettings stores an empty string when
 * the box is unticked. Subclasses supply the standard base directory and path separator quoted in
 * the directory help text.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.intellij.lang.annotations.Language;

/**
 * <p>Description: A wizard pane that collects the installation directory and options that relate to it.</p>
 */
public abstract class CustomBaseDirectoryPanel extends InstallerOptionsPanel {
    /**
     * Its state decides whether customBaseField is enabled, validated and saved.
     */
    private JCheckBox customBaseCheckBox;
    private JTextField customBaseField;

    protected CustomBaseDirectoryPanel(MediaWizard wizard) {
        // False stops the superclass constructor from calling initialize, which the next line then
        // calls.
        super(wizard, false);

        initialize();
    }

    // Standard location for installed applications, shown in the help text
    @Language("HTML")
    protected abstract String getStandardBaseDir();

    // Separator between directory levels, shown in the help text
    @Language("HTML")
    protected abstract String getPathSeparator();

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Only the checkbox is handled here; every other source goes to the superclass handler.
        if (actionEvent.getSource() == customBaseCheckBox) {
            updateFieldState();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        InstallerMedia installerMedia = (InstallerMedia)getWizard().getMedia();

        // Trimmed so that a whitespace-only stored value counts as empty: for example "  " becomes
        // "", length 0, and the box stays unticked.
        customBaseField.setText(installerMedia.getCustomBaseDir(false).trim());
        customBaseCheckBox.setSelected(customBaseField.getText().length() > 0);
        // setSelected does not fire an action event, so the field's enabled state is synced
        // explicitly.
        updateFieldState();
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        InstallerMedia installerMedia = (InstallerMedia)getWizard().getMedia();

        // When unticked, an empty string is stored and the field text is discarded; loadSettings
        // reads this back as no custom base.
        installerMedia.setCustomBaseDir(customBaseCheckBox.isSelected() ? customBaseField.getText() : "");
    }

    @Override
    public boolean validateInput() {
        // The field must be non-empty only when the box is ticked, and it is checked only after
        // the superclass checks pass.
        return super.validateInput() && (!customBaseCheckBox.isSelected() || checkNotEmpty(CLASS_NAME, customBaseField, "Please enter the custom base directory"));
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        customBaseCheckBox = new JCheckBox("Custom base directory:");
        customBaseField = new ExtendedTextField();
        customBaseField.putClientProperty("environmentVariables", Boolean.TRUE);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        customBaseCheckBox.addActionListener(this);
    }

    @Override
    protected String getDirectoryHelpText() {
        // The separator sits between the two example names, so with / the example reads
        // MyCompany/MyApplication.
        return "A simple directory name without slashes or backslashes, like <tt>MyApplication</tt>, or a composite relative directory like <tt>MyCompany</tt>"
                + "<tt>" + getPathSeparator() + "</tt>"
                + "<tt>MyApplication</tt>." +
                "<p>The standard location for installed applications like <tt>" + getStandardBaseDir() + "</tt> is provided by " + "install4j" + ", you should not prepend it yourself." +
                "<p>This value will be overridden if an installer with the same application ID has been previously installed and " +
                "\"Detect previous installation directory\" is selected on the \"Installer->Update Options\" step of the installer section.";
    }

    @Language("HTML")
    protected String getCustomBaseHelpText() {
        return "If you do not want to install your application to the standard application directory, you can enter a custom base directory here. " +
                "For example, this is useful for internal deployments with non-standard directory policies." +
                "<p>The installation directory entered above will be appended to the custom base directory. " +
                "For example, if the application should be installed in <tt>D:\\apps\\MyApplication</tt>, " +
                "check the custom installation base option, enter <tt>D:\\apps</tt> in the adjacent text field and " +
                "enter <path>MyApplication</path> in the directory name text field above." +
                "<p>If you want to suggest a directory below the user home directory, you can start the path with <tt>~</tt>.";
    }

    @Override
    protected void addDirectoryOptions(JPanel contentPanel) {
        HelpTextPanel.addCheckBoxWithHelp(customBaseCheckBox, wrapTextField(customBaseField), "growx", contentPanel, getCustomBaseHelpText());
    }

    private void updateFieldState() {
        customBaseField.setEnabled(customBaseCheckBox.isSelected());
    }

    @Override
    protected void addSummaryEntries(List<String[]> entries, MediaFile config) {
        super.addSummaryEntries(entries, config);

        InstallerMedia installerMedia = (InstallerMedia)config;

        String baseDir;
        // Uses the same trimmed-emptiness test as loadSettings but shows the untrimmed value; a
        // blank value is shown as formatted boolean false instead.
        if (installerMedia.getCustomBaseDir(false).trim().length() > 0) {
            baseDir = installerMedia.getCustomBaseDir(false);
        } else {
            baseDir = SummaryUtil.formatBoolean(false);
        }
        entries.add(new String[]
                {"Use custom base directory", baseDir}
        );
    }
}

/*
 * Provides a wizard step that edits the media file's installation directory and lets subclasses
 * add their own option panels and summary rows. createContentPanel puts the directory field in a
 * titled panel with help text and then calls addMediaOptions. loadSettings and saveSettings move
 * the directory between the field and the media. validateInput requires a directory before the
 * inherited checks run.
 */
package com.install4j.gui.views.media.common;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.intellij.lang.annotations.Language;

/**
 * The step for media files that install into one directory without an installer of their own,
 * like Linux packages: the installation directory and the media options of the subclass.
 */
public abstract class MediaInstallationStep extends MediaWizardStep {
    /**
     * Every subclass shares this ID, which is the name of this base class.
     */
    private static final String ID = MediaInstallationStep.class.getName();

    private JTextField installDirField;

    protected MediaInstallationStep(MediaWizard wizard) {
        super(wizard, ID);
        initialize();
    }

    @Language("HTML")
    protected abstract String getInstallationDirHelp();

    /**
     * Adds the media options below the installation directory.
     */
    protected abstract void addMediaOptions(JPanel panel);

    protected String getDirectoryLabel() {
        return "Installation directory:";
    }

    @Override
    public String getTitle() {
        return "Installation Options";
    }

    @Override
    protected String getSubtitle() {
        return "Configure the installation directory and the package options";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        installDirField = new JTextField();
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        JPanel dirPanel = createTitledPanel("Installation Directory", new MigLayout("insets 0, wrap", "[][grow]"));
        dirPanel.add(new JLabel(getDirectoryLabel()));
        HelpTextPanel.addWithHelp(wrapTextField(installDirField), "growx", dirPanel, getInstallationDirHelp());
        panel.add(dirPanel, "growx");
        addMediaOptions(panel);
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // getInstallDir(false) here reads the same value that the summary row shows.
        installDirField.setText(getWizard().getMedia().getInstallDir(false));
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // The text is trimmed on save, so surrounding spaces never reach the media.
        getWizard().getMedia().setInstallDir(installDirField.getText().trim());
    }

    @Override
    public boolean validateInput() {
        // Because && short-circuits, an empty directory fails before the inherited validation
        // runs.
        return checkNotEmpty(getName(), installDirField, "Please enter the installation directory") && super.validateInput();
    }

    @Override
    public void printSummary(PrintWriter out, MediaFile config) {
        List<String[]> rows = new ArrayList<>();
        // The rows come from addConfigSummaryRows, so subclasses extend the table instead of
        // printing their own.
        addConfigSummaryRows(rows, config);
        SummaryUtil.printTable(out, rows);
    }

    /**
     * Subclasses add their rows after calling this.
     */
    protected void addConfigSummaryRows(List<String[]> list, MediaFile configItem) {
        // The directory row always comes first; subclass rows follow it.
        list.add(new String[]{"Installation directory", StringUtil.toDisplayString(configItem.getInstallDir(false))});
    }
}

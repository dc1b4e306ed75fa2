/*
 * Edits the bundle name and launcher of a macOS single bundle media file. loadSettings fills the
 * combo with the project's GUI launchers and preselects the stored one, saveSettings stores the
 * trimmed name and the chosen launcher's ID, and validateInput requires both. printSummary looks
 * the launcher up again by ID, so a launcher that no longer exists shows as an empty value.
 */
package com.install4j.gui.views.media.macos;

import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.SingleBundleLauncherConfig;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;
import com.melmedor.launcher.ExecutableType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The bundle step of macOS single bundle media files: the name of the application bundle and the
 * GUI launcher that becomes it.
 */
public class SingleBundlePanel extends MediaWizardStep {
    private static final String ID = SingleBundlePanel.class.getName();

    private JTextField bundleNameField;
    private JComboBox<LauncherConfig> launcherCombo;

    public SingleBundlePanel(MediaWizard wizard) {
        super(wizard, ID);
        initialize();
    }

    @Override
    public String getTitle() {
        return "Single Bundle";
    }

    @Override
    protected String getSubtitle() {
        return "Name the application bundle and choose the launcher that starts it";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        bundleNameField = new JTextField();
        launcherCombo = new JComboBox<>();
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel("Bundle name:"));
        HelpTextPanel.addWithHelp(wrapTextField(bundleNameField), "growx", panel, "The name of the application bundle without <tt>.app</tt>.");
        panel.add(new JLabel("Launcher:"));
        HelpTextPanel.addWithHelp(launcherCombo, panel, "The GUI launcher whose executable starts the bundle.");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        SingleBundleLauncherConfig config = getConfig();
        bundleNameField.setText(config.getBundleName(false));
        // The combo is rebuilt on every load so repeated loads do not add launchers twice and a
        // removed launcher disappears.
        launcherCombo.removeAllItems();
        for (LauncherConfig launcher : getModuleContext().getLaunchersConfig().getItems()) {
            // Only launchers whose executable type is GUI are offered; others are left out even if
            // the stored ID names one.
            if (launcher.getMelmeDorConfig().getExecutable().getType() == ExecutableType.GUI) {
                // Adding the first item to the emptied combo selects it, so when the stored ID
                // matches no GUI launcher the first one stays selected and is saved next time.
                launcherCombo.addItem(launcher);
                if (launcher.getId().equals(config.getLauncherId())) {
                    launcherCombo.setSelectedItem(launcher);
                }
            }
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        SingleBundleLauncherConfig config = getConfig();
        config.setBundleName(bundleNameField.getText().trim());
        LauncherConfig launcher = (LauncherConfig) launcherCombo.getSelectedItem();
        // With no GUI launcher available the selection is null and an empty ID is stored.
        config.setLauncherId(launcher != null ? launcher.getId() : "");
    }

    @Override
    public boolean validateInput() {
        if (!checkNotEmpty(ID, bundleNameField, "Please enter the bundle name")) {
            return false;
        }
        if (launcherCombo.getSelectedItem() == null) {
            // Brings this step to the front before the error is reported at the combo.
            showStep(ID);
            reportError("Please choose the GUI launcher of the bundle.", launcherCombo);
            return false;
        }
        return super.validateInput();
    }

    @Override
    public void printSummary(PrintWriter out, MediaFile media) {
        SingleBundleLauncherConfig config = (SingleBundleLauncherConfig) media;
        LauncherConfig launcher = getModuleContext().getLaunchersConfig().findLauncher(config.getLauncherId());
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Bundle name", StringUtil.toDisplayString(config.getBundleName(false))});
        // An ID that no longer resolves, including the empty one, yields an empty launcher name in
        // the summary.
        rows.add(new String[]{"Launcher", StringUtil.toDisplayString(launcher != null ? launcher.getName(false) : "")});
        SummaryUtil.printTable(out, rows);
    }

    private SingleBundleLauncherConfig getConfig() {
        return (SingleBundleLauncherConfig) getWizard().getMedia();
    }
}

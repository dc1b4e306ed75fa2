/*
 * Edits the disk image settings of a macOS media file as a wizard step. loadSettings copies the
 * volume name, the archive format for folder archive media and the top-level entries into the
 * widgets, and saveSettings writes them back to the wizard's media. The format combo drives
 * updateEnabledStates, which switches off the volume field and the entry list for a non-DMG
 * archive; validateInput then skips the volume name check. printSummary renders the same values as
 * a table.
 */
package com.install4j.gui.views.media.macos;

import com.welneria.internal.gui.EnumComboBox;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.util.StringUtil;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.dmg.DmgEntry;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.dmg.TopLevelEntryPanel;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigProvider;
import com.melmedor.config.ConfigRoot;

import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The disk image step of macOS media files: volume name, for archives the archive format, and the
 * files and links at the top level of the image.
 */
public class DmgPanel extends MediaWizardStep implements ConfigProvider {
    /**
     * The class name is the step ID given to the wizard and the step that checkNotEmpty reports
     * against.
     */
    private static final String ID = DmgPanel.class.getName();

    private JTextField volumeNameField;
    private EnumComboBox<MacArchiveFormat> formatCombo;
    private TopLevelEntryPanel entryPanel;

    public DmgPanel(MediaWizard wizard) {
        super(wizard, ID);
        initialize();
    }

    @Override
    public String getTitle() {
        return "DMG Options";
    }

    @Override
    protected String getSubtitle() {
        return "Configure the disk image and its top-level entries";
    }

    /**
     * New entries are created in the project of the media file.
     */
    @Override
    public ConfigRoot getBaseConfig() {
        return getWizard().getMedia().getProjectContext();
    }

    /**
     * Called by the entry list after each change.
     */
    public void modified() {
        // Fires a configModified change from false to true on the wizard, so each edit in the
        // entry list reaches the wizard's property change handling.
        getWizard().propertyChange(new PropertyChangeEvent(this, "configModified", false, true));
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        volumeNameField = new JTextField();
        formatCombo = new EnumComboBox<>(EnumSet.allOf(MacArchiveFormat.class));
        entryPanel = new TopLevelEntryPanel(this);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Switching the format enables or disables the volume field and entry list at once,
        // without waiting for a reload.
        formatCombo.addActionListener(e -> updateEnabledStates());
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[][][]para[][grow]"));
        // The format row exists only for folder archive media; for other macOS media isArchive is
        // false and isDmg is always true.
        if (isArchive()) {
            panel.add(new JLabel("Archive format:"));
            HelpTextPanel.addWithHelp(formatCombo, panel, "A DMG disk image, or a gzipped tar file that holds the application folder.");
        }
        panel.add(new JLabel("Volume name:"));
        HelpTextPanel.addWithHelp(wrapTextField(volumeNameField), "growx", panel, "The name of the volume that is shown when the disk image is mounted.");
        panel.add(new TextLabel("Top-level entries are added to the disk image next to the installer or the application bundle, "
                + "for example a background image or a link to <tt>/Applications</tt>."), "spanx, growx, w 100");
        panel.add(entryPanel, "spanx, grow, push");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        MacMediaFileConfig config = getConfig();
        volumeNameField.setText(config.getVolumeName(false));
        if (isArchive()) {
            formatCombo.setSelectedValue(((MacFolderArchiveMedia) config).getArchiveFormat());
        }
        List<ConfigBean> entries = new ArrayList<>();
        for (DmgEntry entry : config.getTopLevelFiles()) {
            // Each DmgEntry is cast to ConfigBean for the generic entry panel; an entry that is
            // not a ConfigBean fails here with ClassCastException.
            entries.add((ConfigBean) entry);
        }
        // enables the whole list first; loading then sets Edit and Remove by the selection
        updateEnabledStates();
        entryPanel.loadEntries(entries);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        MacMediaFileConfig config = getConfig();
        // Leading and trailing blanks are stripped, so a name of only spaces is stored as empty.
        config.setVolumeName(volumeNameField.getText().trim());
        if (isArchive()) {
            ((MacFolderArchiveMedia) config).setArchiveFormat(formatCombo.getSelectedValue());
        }
        List<DmgEntry> entries = config.getTopLevelFiles();
        // The list returned by the config is emptied and refilled in place, so the saved order is
        // the entry panel's order; entries are saved even while the panel is disabled for a
        // non-DMG archive.
        entries.clear();
        for (ConfigBean entry : entryPanel.getEntries()) {
            entries.add((DmgEntry) entry);
        }
    }

    @Override
    public boolean validateInput() {
        // A non-DMG archive skips the volume name check, so an empty name passes there; this
        // step's check runs before the inherited ones.
        if (isDmg() && !checkNotEmpty(ID, volumeNameField, "Please enter the volume name")) {
            return false;
        }
        return super.validateInput();
    }

    @Override
    public void printSummary(PrintWriter out, MediaFile media) {
        MacMediaFileConfig config = (MacMediaFileConfig) media;
        List<String[]> rows = new ArrayList<>();
        // Reads the media argument rather than the wizard's media, so the summary describes
        // whichever macOS media file is handed in.
        if (media instanceof MacFolderArchiveMedia) {
            rows.add(new String[]{"Archive format", ((MacFolderArchiveMedia) media).getArchiveFormat().toString()});
        }
        rows.add(new String[]{"Volume name", StringUtil.toDisplayString(config.getVolumeName(false))});
        List<String> names = new ArrayList<>();
        for (DmgEntry entry : config.getTopLevelFiles()) {
            names.add(entry.getNameInDmg(false));
        }
        // Entry names are joined with a comma and a space, e.g. background.png and Applications
        // give "background.png, Applications".
        rows.add(new String[]{"Top-level entries", StringUtil.toDisplayString(String.join(", ", names))});
        SummaryUtil.printTable(out, rows);
    }

    private MacMediaFileConfig getConfig() {
        return (MacMediaFileConfig) getWizard().getMedia();
    }

    private boolean isArchive() {
        return getWizard().getMedia() instanceof MacFolderArchiveMedia;
    }

    /**
     * A TGZ archive has no volume and no top-level entries.
     */
    private boolean isDmg() {
        // Reads the current combo selection, not the saved config, so it reflects an unsaved
        // format change.
        return !isArchive() || formatCombo.getSelectedValue() == MacArchiveFormat.DMG;
    }

    private void updateEnabledStates() {
        volumeNameField.setEnabled(isDmg());
        com.welneria.internal.gui.ComponentLayout.setEnabledRecursively(entryPanel, isDmg());
    }
}

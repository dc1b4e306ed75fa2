/*
 * A wizard step that chooses how installer data files are delivered, using one radio button per
 * DataFileType, and takes an HTTP download URL. loadSettings and saveSettings copy both values
 * between the widgets and the wizard's InstallerMedia. Radio-button events re-evaluate whether the
 * URL field is enabled, and validation checks the URL only when DOWNLOADABLE is selected. The
 * summary lists only the data file type.
 */
package com.install4j.gui.views.jre;

import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.EnumRadioButtonGroup;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.text.ExtendedTextField;
import com.install4j.config.media.DataFileType;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.media.MediaWizard;
import com.install4j.gui.views.media.MediaWizardStep;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * <p>Title: DataFilesPanel</p>
 * <p>Description: A wizard panel that collects data files options</p>
 */

public class DataFilesPanel extends MediaWizardStep {
    private static final String CLASS_NAME = DataFilesPanel.class.getName();

    public static final String DATA_FILES_TITLE = "Data files";

    private EnumRadioButtonGroup<DataFileType> dataFileTypeSelector;
    private JTextField downloadUrlField;

    public static final String DOWNLOAD_URL_FIELD_NAME = "downloadUrlTextField";

    public DataFilesPanel(MediaWizard wizard) {
        super(wizard, CLASS_NAME);

        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        // containsSource matches any button in the group, so every type change re-evaluates
        // whether the URL field is enabled; other sources fall through to the superclass.
        if (dataFileTypeSelector.containsSource(source)) {
            updateUrlFieldState();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        contentPanel.add(new TextLabel("The files in the distribution tree can be included into the installer, placed externally into a directory next to the installer or be downloaded during the installation.<p>See the <a href=\"install4j.concepts.dataFiles\">help topic on data files</a> for more information."), "growx, wrap para");
        contentPanel.add(new JLabel("Files should be:"), "wrap para");
        dataFileTypeSelector.addTo(contentPanel);
        // split keeps the label and URL field on one line, indented by INDENT beneath the radio
        // buttons.
        contentPanel.add(ComponentLayout.attachLabel(new JLabel("HTTP download URL:"), downloadUrlField), "split, gapleft " + INDENT);
        HelpTextPanel.addWithHelp(wrapTextField(downloadUrlField), "growx", contentPanel, "Enter a URL that points to a directory where you will host the generated data files.");
        return contentPanel;
    }

    @Override
    public String getTitle() {
        return DATA_FILES_TITLE;
    }

    @Override
    protected String getSubtitle() {
        return "Installer data files";
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        InstallerMedia dataFilesConfig = (InstallerMedia)getWizard().getMedia();
        dataFileTypeSelector.setSelected(dataFilesConfig.getDataFileType());
        downloadUrlField.setText(dataFilesConfig.getDownloadUrl(false));
        // Runs after both values are set, so the field's enabled state matches the loaded type.
        updateUrlFieldState();
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        InstallerMedia dataFilesConfig = (InstallerMedia)getWizard().getMedia();
        dataFilesConfig.setDataFileType(dataFileTypeSelector.getSelected());
        // The URL is stored whatever type is selected, so a URL entered earlier is kept when the
        // user switches away from DOWNLOADABLE and back.
        dataFilesConfig.setDownloadUrl(downloadUrlField.getText());
    }

    @Override
    public boolean validateInput() {
        // The URL check runs only after the superclass validation succeeds.
        return super.validateInput() && isDownloadUrlValid();
    }

    private boolean isDownloadUrlValid() {
        // Defaults to valid: with any type other than DOWNLOADABLE no URL check is made, and an
        // empty field passes.
        boolean result = true;
        if (dataFileTypeSelector.isSelected(DataFileType.DOWNLOADABLE)) {
            result = checkUrl(downloadUrlField);
        }
        return result;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        dataFileTypeSelector = new EnumRadioButtonGroup<DataFileType>(DataFileType.values());
        downloadUrlField = new ExtendedTextField(" ");
        downloadUrlField.setName(DOWNLOAD_URL_FIELD_NAME);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        dataFileTypeSelector.addActionListener(this);
    }

    private void updateUrlFieldState() {
        boolean isDownloadableFiles = dataFileTypeSelector.isSelected(DataFileType.DOWNLOADABLE);
        downloadUrlField.setEnabled(isDownloadableFiles);
    }

    @Override
    public void printSummary(PrintWriter out, MediaFile config) {
        // Only the type is summarized; the download URL is not listed.
        SummaryUtil.printTable(out, new String[][]{
                {"Data file type", ((InstallerMedia)config).getDataFileType().toString()}
        });
    }
}

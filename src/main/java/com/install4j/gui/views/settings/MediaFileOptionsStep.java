/*
 * Provides a settings wizard step for options shared by all generated media files: the output
 * directory, the file name pattern, dot and space conversion, the compression level, LZMA, Pack200
 * with its signed-JAR exclusion, runtime shrinking and two options for external data files. The
 * widgets are built in createComponents, arranged into three titled panels in layoutComponents and
 * wired in addListeners, so later calls rely on createComponents having run first. loadSettings
 * copies the project's installer settings into the widgets and saveSettings writes every widget
 * back. One action handler serves the browse button and all option controls, and the
 * exclude-signed box is enabled only while Pack200 is selected, a rule kept both on load and on
 * each Pack200 click. Validation reads the stored settings rather than the fields.
 */
package com.install4j.gui.views.settings;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.LayoutUnits;
import com.welneria.internal.gui.text.PlainTextField;
import com.install4j.config.InstallerSettings;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.gui.views.components.ValueKeyListener;
import com.install4j.gui.views.components.icons.IconSet;
import com.install4j.gui.views.media.steps.StepLinks;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as the single action listener for the browse button, the compression combo and every
 * checkbox.
 */
public class MediaFileOptionsStep
    extends SettingsStepView
    implements ActionListener
{
    /**
     * The name constants below are assigned to the matching components in createComponents so each
     * component can be looked up by name.
     */
    public static final String TITLE = "Media File Options";
    public static final String MEDIA_DIR_FIELD_NAME = "mediaDirTextField";
    public static final String CHOOSE_MEDIA_DIR_BUTTON_NAME = "chooseMediaDirButton";
    public static final String MEDIA_FILE_PATTERN_FIELD_NAME = "mediaFilePatternTextField";
    public static final String CONVERT_DOTS_CHECK_BOX_NAME = "convertDotsToUnderscoresCheckBox";
    public static final String CONVERT_SPACES_CHECK_BOX_NAME = "convertSpacesToUnderscoresCheckBox";
    public static final String COMPRESSION_DROP_DOWN_NAME = "compressionDropDown";
    public static final String LZMA_CHECK_BOX_NAME = "lzmaCheckBox";
    public static final String PACK200_CHECK_BOX_NAME = "pack200CheckBox";
    public static final String EXCLUDE_SIGNED_CHECK_BOX_NAME = "excludeSignedCheckBox";
    public static final String COMMON_EXTERNAL_FILES_CHECK_BOX_NAME = "commonExternalFilesCheckBox";
    public static final String CREATE_CHECKSUMS_CHECK_BOX_NAME = "createChecksumsCheckBox";
    public static final String SHRINK_RUNTIME_CHECK_BOX_NAME = "shrinkRuntimeCheckBox";

    private JTextField mediaDirField;
    private JButton chooseMediaDirButton;
    private JTextField mediaFilePatternField;
    private JCheckBox convertDotsCheckBox;
    private JCheckBox convertSpacesCheckBox;
    private JComboBox<String> compressionCombo;
    private JCheckBox lzmaCheckBox;
    private JCheckBox pack200CheckBox;
    private JCheckBox excludeSignedCheckBox;
    private JCheckBox commonExternalFilesCheckBox;
    private JCheckBox createChecksumsCheckBox;
    private JCheckBox shrinkRuntimeCheckBox;

    /**
     * Returned by getHelpId to select the media files help topic.
     */
    private static final String HELP_TOPIC = "install4j.concepts.mediaFiles";

    public MediaFileOptionsStep(WelcomeView wizard)
    {
        super(wizard);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Fetched for every event but only used to compare the combo index with the stored
        // compression level.
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        Object source = e.getSource();
        if (source == chooseMediaDirButton) {
            // The browse button never reports a modification here; chooseMediaDirectory saves
            // directly when a directory is picked.
            chooseMediaDirectory();
        } else if ((source == compressionCombo && compressionCombo.getSelectedIndex() != installerSettings.getCompressionLevel()) ||
                source == convertSpacesCheckBox ||
                source == convertDotsCheckBox ||
                source == lzmaCheckBox || source == pack200CheckBox ||
                source == excludeSignedCheckBox ||
                source == commonExternalFilesCheckBox ||
                source == createChecksumsCheckBox ||
                source == shrinkRuntimeCheckBox) {

            // excluding signed JARs only matters when Pack200 is used
            if (source == pack200CheckBox) {
                // Updated before modified() is called, so the exclude-signed box is already in its
                // new state when the modification is reported.
                excludeSignedCheckBox.setEnabled(pack200CheckBox.isSelected());
            }

            modified();
        }
    }

    @Override
    public String getTitle()
    {
        return TITLE;
    }

    @Override
    public String getDescription()
    {
        return "In this step, you can define general options that apply to all generated media files. " + 
                "Text field with bold labels must be filled in";
    }

    @Override
    public void loadSettings(boolean resetScreen)
    {
        super.loadSettings(resetScreen);
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        mediaDirField.setText(installerSettings.getMediaDir(false));
        mediaFilePatternField.setText(installerSettings.getMediaFilePattern(false));
        convertDotsCheckBox.setSelected(installerSettings.isConvertDots());
        convertSpacesCheckBox.setSelected(installerSettings.isConvertSpaces());
        // The combo index is the compression level itself, since the items are the levels 0 to 9
        // in order; if the combo fires an event here, the index equals the stored level and is not
        // counted as a modification.
        compressionCombo.setSelectedIndex(installerSettings.getCompressionLevel());
        lzmaCheckBox.setSelected(installerSettings.isUseLzma());
        pack200CheckBox.setSelected(installerSettings.isPack200());
        excludeSignedCheckBox.setSelected(installerSettings.isExcludeSigned());
        // Enablement is derived after the Pack200 state is loaded, so a project without Pack200
        // shows exclude-signed disabled but keeps its stored selection.
        excludeSignedCheckBox.setEnabled(pack200CheckBox.isSelected());
        commonExternalFilesCheckBox.setSelected(installerSettings.isCommonExternalFiles());
        createChecksumsCheckBox.setSelected(installerSettings.isCreateChecksums());
        shrinkRuntimeCheckBox.setSelected(installerSettings.isShrinkRuntime());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        // Both text values are trimmed on save, so surrounding spaces never reach the settings.
        installerSettings.setMediaDir(mediaDirField.getText().trim());
        installerSettings.setMediaFilePattern(mediaFilePatternField.getText().trim());
        installerSettings.setConvertDots(convertDotsCheckBox.isSelected());
        installerSettings.setConvertSpaces(convertSpacesCheckBox.isSelected());
        // The selected index is saved directly as the compression level in the range 0 to 9.
        installerSettings.setCompressionLevel(compressionCombo.getSelectedIndex());
        installerSettings.setUseLzma(lzmaCheckBox.isSelected());
        installerSettings.setPack200(pack200CheckBox.isSelected());
        // The exclude-signed state is saved whether or not the box is enabled.
        installerSettings.setExcludeSigned(excludeSignedCheckBox.isSelected());
        installerSettings.setCommonExternalFiles(commonExternalFilesCheckBox.isSelected());
        installerSettings.setCreateChecksums(createChecksumsCheckBox.isSelected());
        installerSettings.setShrinkRuntime(shrinkRuntimeCheckBox.isSelected());
    }

    /**
     * Reads the values from the installer settings rather than the fields, so it checks what was
     * last saved; whitespace-only values count as empty after trimming, and the directory check
     * runs first and stops on failure.
     */
    @Override
    public boolean validateSettings()
    {
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        if (installerSettings.getMediaDir(false).trim().length() == 0) {
            showError("Please choose the media directory first.", mediaDirField);
            return false;
        }

        if (installerSettings.getMediaFilePattern(false).trim().length() == 0) {
            showError("Please enter the media file name pattern first.", mediaFilePatternField);
            return false;
        }

        return true;
    }

    @Override
    public String getHelpId()
    {
        return HELP_TOPIC;
    }

    @Override
    protected boolean isStepOptional()
    {
        // Reports this step as required to the base class.
        return false;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        mediaDirField = new PlainTextField();
        mediaDirField.setName(MEDIA_DIR_FIELD_NAME);
        chooseMediaDirButton = ButtonFactory.createBrowseButton();
        chooseMediaDirButton.setName(CHOOSE_MEDIA_DIR_BUTTON_NAME);
        mediaFilePatternField = new PlainTextField();
        mediaFilePatternField.setName(MEDIA_FILE_PATTERN_FIELD_NAME);
        convertDotsCheckBox = new JCheckBox("Convert dots to underscores");
        convertDotsCheckBox.setName(CONVERT_DOTS_CHECK_BOX_NAME);
        convertSpacesCheckBox = new JCheckBox("Convert spaces to underscores");
        convertSpacesCheckBox.setName(CONVERT_SPACES_CHECK_BOX_NAME);
        // The items carry a leading space for display only; the level is taken from the index, not
        // from the text.
        compressionCombo = new JComboBox<>(new String[]{" 0", " 1", " 2", " 3",
                " 4", " 5", " 6", " 7", " 8", " 9"});
        compressionCombo.setName(COMPRESSION_DROP_DOWN_NAME);
        // Fixing the minimum at the preferred size keeps the layout from shrinking the combo below
        // its content width.
        compressionCombo.setMinimumSize(compressionCombo.getPreferredSize());
        lzmaCheckBox = new JCheckBox("Use LZMA compression");
        lzmaCheckBox.setName(LZMA_CHECK_BOX_NAME);
        pack200CheckBox = new JCheckBox("Use Pack200 JAR compression");
        pack200CheckBox.setName(PACK200_CHECK_BOX_NAME);
        excludeSignedCheckBox = new JCheckBox("Exclude signed JARs or JARs creating digests");
        excludeSignedCheckBox.setName(EXCLUDE_SIGNED_CHECK_BOX_NAME);
        commonExternalFilesCheckBox = new JCheckBox("Create common data files where possible");
        commonExternalFilesCheckBox.setName(COMMON_EXTERNAL_FILES_CHECK_BOX_NAME);
        createChecksumsCheckBox = new JCheckBox("Create files with SHA-256 sums for checking the integrity of data files");
        createChecksumsCheckBox.setName(CREATE_CHECKSUMS_CHECK_BOX_NAME);
        shrinkRuntimeCheckBox = new JCheckBox("Shrink runtime library and remove all unused classes");
        shrinkRuntimeCheckBox.setName(SHRINK_RUNTIME_CHECK_BOX_NAME);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // The three panels are added in a fixed order: media files, compression, then external
        // data files.
        setupPanelLayout();
        add(createMediaFilesPanel());
        add(createCompressionPanel());
        add(createExternalDataFilesPanel());
    }

    private JPanel createMediaFilesPanel()
    {
        JPanel panel = createTitledPanel("Media Files");
        // Two columns: labels on the left and growing editors on the right, wrapping after each
        // pair.
        panel.setLayout(new MigLayout("insets 0, wrap",
                "[][grow]"
        ));

        // The directory field and its browse button are combined into one browse panel that takes
        // the field column; both booleans are true for this field and for the pattern field.
        addLabeledComponent("Media file output directory:", null, ButtonFactory.createBrowsePanel(wrapTextField(mediaDirField), chooseMediaDirButton), panel, true, true,
                "The directory where the generated <a href=\"install4j.concepts.mediaFiles\">media files</a> should be " +
                        "generated. If the project has already been saved, a " +
                        "relative directory will be interpreted as relative to the project file.<p>To override this " +
                        "value from <a href=\"install4j.cli.compiler\">the command line</a>, <a href=\"install4j.cli.gradle\">Gradle</a> " +
                        "<a href=\"install4j.cli.maven\">Maven</a> or <a href=\"install4j.cli.ant\">Ant</a>, there are special flags or task " +
                        "properties so you do not have to use a compiler variable.");

        addLabeledComponent("Media file name pattern:", null, mediaFilePatternField, panel, true, true,
                "The default rule for naming your <a href=\"install4j.concepts.mediaFiles\">media files</a>. The expression should " +
                "contain <a href=\"install4j.concepts.variables\">system compiler variables</a> and be different for each media file." +
                "<p>Click on the " + ComponentLayout.iconHtml(IconSet.VARIABLE_SELECTOR, "variable selector button") + " to insert a compiler variable. " +
                "The <tt>${compiler:sys.setName}</tt> variable allows you to use the display name of the media file.<p>If two media " +
                        "file names are equal, the build will fail. If variables are not sufficient for your naming strategy, you can " +
                        "override the media file name in the \"" + StepLinks.stepLink("Media file name") + "\" step of in the media wizard.");

        // "skip" leaves the label cell empty so both conversion checkboxes line up in the field
        // column.
        HelpTextPanel.addWithHelp(convertDotsCheckBox, "skip", panel, "Usually, <tt>${compiler:sys.version}</tt> is contained in " +
                "the media file name pattern and versions usually contain dots. To avoid dots in the media file name other " +
                "than the one preceding the file extension and replace them with underscores, this option should be selected.");
        panel.add(convertSpacesCheckBox, "skip");
        return panel;
    }

    private JPanel createCompressionPanel()
    {
        JPanel panel = createTitledPanel("Compression");
        // A single column; "split" keeps the label and the combo in one cell before the checkboxes
        // start on new rows.
        panel.setLayout(new MigLayout("insets 0, wrap",
                "[]"
        ));
        panel.add(new JLabel("Compression level: "), "split");
        HelpTextPanel.addWithHelp(compressionCombo, panel, "The level of compression for media files, chosen from a range of 0-9. " +
                "\"0\" means not\ncompressed and \"9\" means most compressed.");

        HelpTextPanel.addWithInlineHelp(lzmaCheckBox, "newline", panel, "<a href=\"https://en.wikipedia.org/wiki/LZMA\">LZMA compression</a> " +
                "achieves much better results, but is considerably slower, especially for compilation. LZMA compression " +
                "is only used for installers and not for archives.<p>For testing, you can turn off LZMA compression in the \"Build\" " +
                "step for builds in the IDE or with a special flag for builds from the <a href=\"install4j.cli.compiler\">command line</a>.");

        HelpTextPanel.addWithInlineHelp(pack200CheckBox, panel, "<a href=\"https://docs.oracle.com/javase/8/docs/technotes/guides/deploy/deployment_networking.html#JSDPG964\">Pack200 compression</a> " +
                "is a compression algorithm that was designed for JAR files and achieves exceptional results, " +
                "especially for large JAR files. Compression is slow, but decompression is relatively fast. " +
                "Pack200 compression is only used for installers and not for archives.<p>For testing, you can turn off " +
                "Pack200 compression in the \"Build\" step for builds in the IDE or with a special flag for builds from the " +
                "<a href=\"install4j.cli.compiler\">command line</a>.<p>Some JAR files cannot be packed with Pack200 compression. " +
                "See the <a href=\"install4j.concepts.mediaFiles\">help topic on media files</a> for a discussion on how to " +
                "troubleshoot and tune Pack200 compression.");

        // The left padding of one standard gap indents exclude-signed visually under the Pack200
        // option it depends on.
        HelpTextPanel.addWithInlineHelp(excludeSignedCheckBox, "pad 0 " + LayoutUnits.GAP + " 0 0", panel, "Signed JARs can only be packed " +
                "with Pack200 compression if they have been specially prepared, so Pack200 is disabled for signed JAR files by default." +
                "<p>If you want to pack signed JAR files, see the <a href=\"install4j.concepts.mediaFiles\">help on media files</a> " +
                "for instructions.");

        HelpTextPanel.addWithInlineHelp(shrinkRuntimeCheckBox, panel, "If this option selected, the runtime JAR file <tt>i4jruntime.jar</tt> that contains " +
                "the support classes for the installer and the API will be shrunk and all unused classed will be removed." +
                "<p>Usages from custom code and classes in generated launchers are considered during the shrinking process. " +
                "If you have Java code in external launchers that uses the API, then shrinking might lead to <tt>ClassNotFoundException</tt>" +
                "s at runtime. In that case, you have to disable runtime shrinking.<p>If a <a href=\"install4j.concepts.mergedProjects\">merged project</a> " +
                "has disabled runtime shrinking, then runtime shrinking will be disabled for the main project as well.");


        return panel;
    }

    private JPanel createExternalDataFilesPanel() {
        // The external data file options sit in a help panel with a single growing column.
        JPanel panel = ComponentLayout.createHelpPanel("External Data Files",
                "These options are only relevant if you use the \"external\" or \"downloadable\" data file settings in the " +
                        "\"Data Files\" step of the <a href=\"install4j.concepts.mediaFiles\">media wizard</a>. In that case, " +
                        "not all distributed files are stored inside the installer but in separate data files.");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        HelpTextPanel.addWithInlineHelp(commonExternalFilesCheckBox, panel, "If the \"external\" or \"downloadable\" data files options have been selected " +
                "on the \"Data Files\" step of the <a href=\"install4j.concepts.mediaFiles\">media wizard</a> and this option is selected, " +
                "a directory <tt>common_files.dat</tt> will be created in the media output directory during the compilation " +
                "that holds the data files that can be used by all media files. " +
                "This only works for installation components that have the same content for different media files.");
        HelpTextPanel.addWithInlineHelp(createChecksumsCheckBox, panel, "If the \"external\" or \"downloadable\" data files options have been selected " +
                "on the \"Data Files\" step of the <a href=\"install4j.concepts.mediaFiles\">media wizard</a> " +
                "and this option is selected, checksum files are generated next to the data files." +
                "<p>The installer will try to download the SHA-256 checksum file first and check the downloaded data files against it.");
        return panel;
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Every option control routes its events to actionPerformed, which decides from the source
        // whether to report a modification.
        chooseMediaDirButton.addActionListener(this);
        compressionCombo.addActionListener(this);
        lzmaCheckBox.addActionListener(this);
        pack200CheckBox.addActionListener(this);
        excludeSignedCheckBox.addActionListener(this);
        commonExternalFilesCheckBox.addActionListener(this);
        createChecksumsCheckBox.addActionListener(this);
        shrinkRuntimeCheckBox.addActionListener(this);
        FocusListener focusListener = getFocusListener();
        mediaDirField.addFocusListener(focusListener);
        // The key listener compares the typed directory against the stored media directory
        // returned by getStoredValue.
        mediaDirField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue()
            {
                return getValueEditor().getMediaDir(false);
            }
        });
        mediaFilePatternField.addFocusListener(focusListener);
        // The key listener for the pattern field works the same way with the stored file name
        // pattern.
        mediaFilePatternField.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue()
            {
                return getValueEditor().getMediaFilePattern(false);
            }
        });
        convertDotsCheckBox.addActionListener(this);
        convertSpacesCheckBox.addActionListener(this);
    }

    /**
     * Opens a directory chooser starting at the main window's last directory; a null result, such
     * as a cancelled dialog, leaves everything unchanged.
     */
    private void chooseMediaDirectory()
    {
        File mediaFileDir = ButtonFactory.chooseDirectory(getWizardView().getMainWindow(), getWizardView().getMainWindow().getLastDirectory(), "Choose media file output directory");
        if (mediaFileDir != null) {
            mediaDirField.setText(mediaFileDir.toString());
            // Remembering the chosen directory makes the next chooser start there.
            getWizardView().getMainWindow().setLastDirectory(mediaFileDir);
            // saveSettings writes every widget into the settings, not only the new directory, so
            // validation sees the chosen directory at once.
            saveSettings();
        }
    }
}

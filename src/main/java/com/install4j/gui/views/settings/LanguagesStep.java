/*
 * Provides a settings wizard step for installer languages: the principal language, a custom
 * localization file, a list of additional languages and two options for the language selection
 * dialog. loadSettings copies the project's language settings into the widgets and saveSettings
 * writes them back. The combo and both checkboxes share one action handler that reports
 * modifications, and the modified override re-evaluates which checkboxes are enabled. A
 * suppression flag keeps the programmatic combo selection during loading from counting as a user
 * change.
 */
package com.install4j.gui.views.settings;

import com.welneria.internal.gui.HelpLinks;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.LayoutUnits;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.text.PlainTextField;
import com.melmedor.util.InstallerLanguages;
import com.melmedor.config.items.LanguageSettings;
import com.melmedor.config.items.ProjectLanguages;
import com.install4j.config.InstallerSettings;
import com.install4j.gui.views.WelcomeView;
import com.install4j.gui.views.SettingsStepView;
import com.install4j.gui.views.components.EditorType;
import com.install4j.gui.views.components.LocalizationEditor;
import com.install4j.gui.views.components.PrincipalLanguageCombo;
import com.install4j.gui.views.components.ValueKeyListener;
import com.install4j.gui.views.media.steps.StepLinks;
import com.install4j.gui.views.settings.languages.LanguageList;
import com.install4j.gui.views.settings.languages.LocalizationFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Registers itself as the action listener of the principal language combo and of both dialog
 * checkboxes.
 */
public class LanguagesStep
    extends SettingsStepView
    implements ActionListener
{
    public static final String TITLE = "Languages";
    public static final String GLOBAL_FILE_EDITOR_PANEL_NAME = "globalFileEditorPanel";

    private PrincipalLanguageCombo principalLanguageCombo;
    // set while the combo is filled programmatically so that no modification is reported
    private boolean suppressEvents = false;
    private LocalizationEditor localizationEditor;
    private TextLabel additionalLanguagesHint;
    private LanguageList additionalLanguagesList;
    private JCheckBox skipDialogCheckBox;
    private JCheckBox principalLanguageDialogCheckBox;

    /**
     * Returned by getHelpId to select the localization help topic.
     */
    private static final String HELP_TOPIC = "install4j.concepts.localization";

    public LanguagesStep(WelcomeView wizard)
    {
        super(wizard);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Combo events count as modifications only outside loadSettings, while checkbox clicks
        // always do.
        if ((source == principalLanguageCombo && !suppressEvents) ||
                source == skipDialogCheckBox ||
                source == principalLanguageDialogCheckBox) {
            modified();
        }
        // The editor memento is refreshed on every combo event, including those fired while events
        // are suppressed during loading.
        if (source == principalLanguageCombo) {
            updateEditorMemento();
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
        return "In this step, you can specify the languages that the generated installers should support. Your installers can " +
                "have a fixed language or they can be multi-language installers.";
    }

    @Override
    public void loadSettings(boolean resetScreen)
    {
        super.loadSettings(resetScreen);
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        ProjectLanguages projectLanguages = installerSettings.getProjectLanguages();
        LanguageSettings languageSettings = projectLanguages.getLanguageSettings();
        // The flag is cleared right after the selection, so only events fired by this one call are
        // ignored.
        suppressEvents = true;
        principalLanguageCombo.setSelectedItem(languageSettings.getPrincipalLanguage());
        suppressEvents = false;
        localizationEditor.getTextField().setText(languageSettings.getLocalizationFile(false));
        // The list loads before updateCheckBoxes runs, so enablement reflects the freshly loaded
        // languages.
        additionalLanguagesList.load(resetScreen);
        skipDialogCheckBox.setSelected(projectLanguages.isSkipLanguageSelection());
        principalLanguageDialogCheckBox.setSelected(projectLanguages.isLanguageSelectionInPrincipalLanguage());
        updateCheckBoxes();
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();
        InstallerSettings installerSettings = getProject().getInstallerSettings();
        ProjectLanguages projectLanguages = installerSettings.getProjectLanguages();
        final LanguageSettings languageSettings = projectLanguages.getLanguageSettings();
        languageSettings.setLocalizationFile(localizationEditor.getTextField().getText());
        // The principal language is stored by its id, taken from the combo's selected entry.
        languageSettings.setPrincipalLanguageId(getPrincipalLanguage().getId());
        additionalLanguagesList.save();
        projectLanguages.setSkipLanguageSelection(skipDialogCheckBox.isSelected());
        // Checkbox states are saved even when the boxes are disabled, so a disabled box keeps and
        // stores its last selection.
        projectLanguages.setLanguageSelectionInPrincipalLanguage(principalLanguageDialogCheckBox.isSelected());
    }

    public InstallerLanguages.Entry getPrincipalLanguage()
    {
        return principalLanguageCombo.getSelectedLanguage();
    }

    @Override
    public String getHelpId()
    {
        return HELP_TOPIC;
    }

    @Override
    public void modified()
    {
        super.modified();
        // Re-evaluating after each modification keeps the checkbox enablement in step with the
        // current list and checkbox state.
        updateCheckBoxes();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        principalLanguageCombo = new PrincipalLanguageCombo();
        additionalLanguagesHint = new TextLabel();
        additionalLanguagesHint.setText("If you define additional languages, the installer will ask the user " +
                "to choose a language with the default selection set according to the system locale.");
        // The list receives this step and is loaded and saved through it in loadSettings and
        // saveSettings.
        additionalLanguagesList = new LanguageList(this);
        skipDialogCheckBox = new JCheckBox("Skip language selection dialog if auto-detected locale matches a supported language");
        principalLanguageDialogCheckBox = new JCheckBox("Language selection always in principal language");
        localizationEditor = new LocalizationEditor(new PlainTextField(), this, new LocalizationFileChooser(getMainWindow()), EditorType.Mode.I18N);
        // The name lets the localization editor panel be found by name.
        localizationEditor.getPanel().setName(GLOBAL_FILE_EDITOR_PANEL_NAME);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Two columns: labels on the left and growing editors on the right, wrapping after each
        // pair.
        setLayout(new MigLayout("insets 0, wrap",
                "[][grow]"
        ));

        add(new JLabel("Principal language:"));
        HelpTextPanel.addWithHelp(principalLanguageCombo, this, "The principal language is the language that your installer " +
                "defaults to if no other supported languages match the locale at runtime." +
                "<p>You can override the principal language for each <a href=\"install4j.concepts.mediaFiles\">media file</a> in the " +
                "\"" + StepLinks.stepLink("Principal language") + "\" step of the media wizard. Also, you can " +
                "override the principal language from the command line with the <a href=\"install4j.cli.compiler\">sys.languageId variable</a>.");
        add(new JLabel("Custom localization file:"));
        HelpTextPanel.addWithHelp(localizationEditor.getPanel(), "growx", this,
                "With a custom localization, you can localize your own messages in actions and screens. Also, you can override the " +
                        "default messages in the <tt>$INSTALL4J_HOME/resource/messages</tt> directory." +
                        "<p>" +
                        HelpLinks.link("localization", "install4j.concepts.localization"));

        add(new JLabel("Choose additional languages for the installer:"), "newline para, spanx");
        // Only the language list gets "grow, pushy", so it takes the extra vertical space of the
        // step.
        add(additionalLanguagesList, "spanx, grow, pushy");
        add(additionalLanguagesHint, "newline para, spanx, growx");
        // The checkboxes are indented by the standard gap under the language list.
        HelpTextPanel.addWithHelp(skipDialogCheckBox, "newline unrel, spanx, gapleft " + LayoutUnits.GAP, this,
                "By default, the language selection dialog is always displayed if you " +
                        "add at least one additional language. " +
                        "If you select this option, the language selection dialog is only displayed if the installer cannot find a match " +
                        "between a supported language (either principal or additional language) and the auto-detected " +
                        "locale at runtime.");
        HelpTextPanel.addWithHelp(principalLanguageDialogCheckBox, "spanx, gapleft " + LayoutUnits.GAP, this,
                "By default, the language selection dialog is localized in the detected locale if possible." +
                        " If you select this option, the language selection dialog is always localized in the principal language.");
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        principalLanguageCombo.addActionListener(this);
        FocusListener focusListener = getFocusListener();
        JTextField tf = localizationEditor.getTextField();
        tf.addFocusListener(focusListener);
        // The key listener compares typed text with the stored localization file path returned by
        // getStoredValue.
        tf.addKeyListener(new ValueKeyListener(getMainWindow()) {
            @Override
            public String getStoredValue()
            {
                return getValueEditor().getProjectLanguages().getLanguageSettings().getLocalizationFile(false);
            }
        });
        skipDialogCheckBox.addActionListener(this);
        principalLanguageDialogCheckBox.addActionListener(this);
    }

    /**
     * With no additional languages both boxes are disabled; with languages and skip selected only
     * skip stays enabled; with languages and skip cleared both are enabled.
     */
    private void updateCheckBoxes() {
        boolean additional = !additionalLanguagesList.isEmpty();
        skipDialogCheckBox.setEnabled(additional);
        principalLanguageDialogCheckBox.setEnabled(additional && !skipDialogCheckBox.isSelected());
    }

    /**
     * Stores the currently selected combo item as the "editorMemento" client property of the
     * localization text field.
     */
    private void updateEditorMemento() {
        localizationEditor.getTextField().putClientProperty("editorMemento", principalLanguageCombo.getSelectedItem());
    }
}

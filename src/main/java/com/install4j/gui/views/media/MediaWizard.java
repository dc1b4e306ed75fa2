/*
 * Drives a step-by-step editor for one media file. The constructor builds the steps for the media
 * type, adds each as a card under its name and lists them in a side list. showWizard loads every
 * step, takes an XML snapshot of the media and opens at the first step that is not skipped. All
 * moves between steps go through showStep, which saves the step being left before switching. Back,
 * Next, the side list, Finish and Cancel share the current index, and Cancel uses the modified
 * flag and the XML snapshot to decide whether to ask before discarding.
 */
package com.install4j.gui.views.media;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.DialogOption;
import com.install4j.DialogUtil;
import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.RpmMedia;
import com.install4j.config.media.SingleBundleLauncherConfig;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.gui.SummaryUtil;
import com.install4j.gui.views.DistributionView;
import com.install4j.gui.views.jre.AbstractBaseDirectoryPanel;
import com.install4j.gui.views.jre.ArchitecturePanel;
import com.install4j.gui.views.jre.BundledJreStep;
import com.install4j.gui.views.jre.CustomBaseDirectoryPanel;
import com.install4j.gui.views.jre.DataFilesPanel;
import com.install4j.gui.views.jre.JreBundleInstallStep;
import com.install4j.gui.views.linux.DebPackagePanel;
import com.install4j.gui.views.linux.JreBundlePlatformPanel;
import com.install4j.gui.views.linux.JreSearchPanel;
import com.install4j.gui.views.linux.RpmPackagePanel;
import com.install4j.gui.views.media.macos.DmgPanel;
import com.install4j.gui.views.media.macos.SingleBundlePanel;
import com.install4j.gui.views.wizard.WizardContainer;
import com.install4j.gui.views.wizard.WizardStep;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Edits one media file in the steps that belong to its type. The steps work on the media file
 * given to the constructor; callers pass a copy when editing, so that canceling changes nothing.
 * Steps save when they are left and are all checked on Finish.
 */
public class MediaWizard extends BaseDialog implements WizardContainer {
    private final DistributionView view;
    private final MediaFile media;
    /**
     * Filled once by createSteps in the constructor; its order is the order of the cards, the side
     * list, Back/Next navigation and Finish validation.
     */
    private final List<WizardStep> steps = new ArrayList<>();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JList<WizardStep> stepList = new JList<>();
    private final JLabel titleLabel = new JLabel();
    private final JLabel subtitleLabel = new JLabel();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    /**
     * XML of the media, taken in showWizard after every step has loaded; onCancel compares the
     * current XML against it to decide whether anything changed.
     */
    private String initialXml;
    /**
     * Set by propertyChange and cleared in showWizard; either this flag or an XML difference makes
     * Cancel ask before discarding.
     */
    private boolean modified;
    /**
     * Index of the shown step in steps, or -1 before the first showStep; at -1, showStep has no
     * previous step to save.
     */
    private int current = -1;

    public MediaWizard(DistributionView view, MediaFile media) {
        super((Window) view.getFrame());
        this.view = view;
        this.media = media;
        createSteps();
        // Each step's name is its card key, so showStep can switch cards by the same ID it
        // searches for.
        for (WizardStep step : steps) {
            cardPanel.add(step, step.getName());
        }
        stepList.setListData(steps.toArray(new WizardStep[0]));
        stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepList.setCellRenderer(new StepRenderer());
        stepList.addListSelectionListener(e -> {
            int index = stepList.getSelectedIndex();
            // Clicking a skipped step snaps the selection back to the current one. Because
            // showStep sets current before it reselects the list item, the index != current check
            // ignores that reselection and keeps the listener from running again.
            if (!e.getValueIsAdjusting() && index >= 0 && index != current) {
                if (steps.get(index).isSkipped()) {
                    stepList.setSelectedIndex(current);
                } else {
                    showStep(steps.get(index).getName());
                }
            }
        });
        backButton.addActionListener(e -> move(-1));
        nextButton.addActionListener(e -> move(1));
        // The title is bold and three points larger than the label's default font, e.g. 12 becomes
        // 15.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 3));
    }

    /**
     * Shows the wizard, filled from the media file. Returns true if it was closed with Finish;
     * the media file then holds the entered values.
     */
    public boolean showWizard() {
        for (WizardStep step : steps) {
            step.loadSettings();
        }
        // The snapshot is taken only after all steps have loaded. current is reset first so that
        // showStep does not save a step left over from an earlier run.
        initialXml = toXml();
        modified = false;
        current = -1;
        // nextIndex(-1, 1) starts scanning at index 0 and returns the first step that is not
        // skipped.
        showStep(steps.get(nextIndex(-1, 1)).getName());
        setVisible(true);
        // The result is read once setVisible returns; Finish leaves the dialog not canceled, so
        // this returns true.
        return !isCanceled();
    }

    /**
     * Writes the summaries of the steps that apply to the media file.
     */
    public void printSummary(PrintWriter out) {
        // Every step is loaded before any isSkipped check, so the checks and the summaries below
        // see the same loaded state.
        for (WizardStep step : steps) {
            step.loadSettings();
        }
        for (WizardStep step : steps) {
            if (!step.isSkipped()) {
                // Each applicable step gets an italic HTML heading with its title, followed by
                // whatever its own printSummary writes.
                out.println("<p><i>" + step.getTitle() + "</i></p>");
                step.printSummary(out, media);
            }
        }
        out.flush();
    }

    @Override
    public MediaFile getMedia() {
        return media;
    }

    @Override
    public DistributionView getDistributionView() {
        return view;
    }

    @Override
    public Window getParentWindow() {
        // The wizard itself is the parent window for any dialogs the steps open.
        return this;
    }

    @Override
    public void showStep(String id) {
        // This is a linear search by name, and an unknown ID does nothing. Asking for the step
        // already shown also does nothing, so nothing is saved or activated again.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getName().equals(id)) {
                if (i != current) {
                    if (current >= 0) {
                        // The step being left is saved before current changes, which keeps the
                        // media file up to date even when the user jumps through the side list.
                        steps.get(current).saveSettings();
                    }
                    current = i;
                    WizardStep step = steps.get(i);
                    cardLayout.show(cardPanel, id);
                    titleLabel.setText(step.getTitle());
                    subtitleLabel.setText(step.getSubtitleText());
                    // Keeps the side list in step when the switch came from a button or from
                    // performOk; the listener ignores this because current already equals i.
                    stepList.setSelectedIndex(i);
                    step.activate();
                    updateButtons();
                }
                return;
            }
        }
    }

    /**
     * Steps report "configModified" when content changed that has no action event of its own.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change sets the flag, whatever its property name is.
        modified = true;
    }

    @Override
    protected String getDialogTitle() {
        return media.getTypeName();
    }

    @Override
    protected int getPreferredWidth() {
        return -860;
    }

    @Override
    protected int getPreferredHeight() {
        return -620;
    }

    @Override
    protected JComponent createContentComponent() {
        // The step list sits in a fixed 190-pixel column that spans all three rows. The title, the
        // subtitle and the growing card panel stack on the right.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[190!]para[grow]", "[][][grow]"));
        panel.add(new JScrollPane(stepList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "spany 3, grow");
        panel.add(titleLabel, "growx, wrap");
        panel.add(subtitleLabel, "growx, wrap para");
        panel.add(cardPanel, "grow, push");
        return panel;
    }

    @Override
    protected void configureButtons() {
        super.configureButtons();
        getOkButton().setText("Finish");
        JPanel buttonPanel = getButtonPanel();
        // The base button panel is emptied and refilled in wizard order: Back and Next, an
        // unrelated gap, then Finish and Cancel. The "sg buttons" group gives all four buttons the
        // same size.
        buttonPanel.removeAll();
        buttonPanel.setLayout(new MigLayout("insets 0", "push[][]unrel[][]"));
        buttonPanel.add(backButton, "sg buttons");
        buttonPanel.add(nextButton, "sg buttons");
        buttonPanel.add(getOkButton(), "sg buttons");
        buttonPanel.add(getCancelButton(), "sg buttons");
        // Enter triggers Next until updateButtons or move makes Finish the default button.
        getRootPane().setDefaultButton(nextButton);
    }

    /**
     * Saves the shown step, then checks every step that applies, in order; a failing step is shown
     * with its message.
     */
    @Override
    protected void performOk() {
        // The shown step is saved first so that validation sees its latest input.
        steps.get(current).saveSettings();
        for (WizardStep step : steps) {
            // The check stops at the first failing step in list order. For example, with steps A,
            // B and C where B fails, B is shown and the dialog stays open.
            if (!step.isSkipped() && !step.validateInput()) {
                showStep(step.getName());
                return;
            }
        }
        super.performOk();
    }

    /**
     * Asks before dropping changes.
     */
    @Override
    protected void onCancel() {
        if (current >= 0) {
            // Saving the shown step puts its pending input into the media, so the XML comparison
            // below includes it.
            steps.get(current).saveSettings();
        }
        // The question is asked only when the flag is set or the XML differs from the snapshot.
        // Any answer other than Yes returns and keeps the dialog open.
        if ((modified || !toXml().equals(initialXml))
                && DialogUtil.showOptionDialog(this, "Discard changes", "Do you want to discard the changes to this media file?",
                DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE) != DialogOption.YES) {
            return;
        }
        super.onCancel();
    }

    private void move(int direction) {
        WizardStep step = steps.get(current);
        step.saveSettings();
        // Going back skips validation, so a half-filled step can be left backwards; Next moves on
        // only when the current step validates.
        if (direction > 0 && !step.validateInput()) {
            return;
        }
        int index = nextIndex(current, direction);
        if (index >= 0) {
            showStep(steps.get(index).getName());
        } else {
            nextButton.setEnabled(false);
            getRootPane().setDefaultButton(getOkButton());
        }
    }

    private int nextIndex(int from, int direction) {
        // Scans from the step after from in the given direction, passing over skipped steps, and
        // returns -1 past either end. For example, with five steps where index 2 is skipped,
        // nextIndex(1, 1) returns 3 and nextIndex(3, -1) returns 1.
        for (int i = from + direction; i >= 0 && i < steps.size(); i += direction) {
            if (!steps.get(i).isSkipped()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a later step is skipped can change with the input on the current step, so Next stays
     * enabled while there is any later step; it is checked again when Next is pressed.
     */
    private void updateButtons() {
        // Back is enabled only if some earlier step is not skipped.
        backButton.setEnabled(nextIndex(current, -1) >= 0);
        boolean hasNext = current < steps.size() - 1;
        nextButton.setEnabled(hasNext);
        getRootPane().setDefaultButton(hasNext ? nextButton : getOkButton());
        // The repaint makes the renderer read isSkipped again, so steps that became skipped are
        // drawn disabled.
        stepList.repaint();
    }

    private String toXml() {
        // The media is written under a temporary media element; onCancel compares the resulting
        // string with the snapshot.
        Element holder = new Element("media");
        media.writeXml(holder);
        return new XMLOutputter().outputString(holder);
    }

    /**
     * The steps for the type of the media file, in the order they are shown.
     */
    private void createSteps() {
        // This check is separate from the chain below, so a single-bundle panel comes first and is
        // added on top of the type's own steps.
        if (media instanceof SingleBundleLauncherConfig) {
            steps.add(new SingleBundlePanel(this));
        }
        if (media instanceof WindowsInstallerMedia) {
            steps.add(new WindowsInstallerOptions(this));
            steps.add(new DataFilesPanel(this));
            steps.add(new BundledJreStep(this, "windows"));
            steps.add(new JreBundleInstallStep(this));
        } else if (media instanceof WindowsArchiveMedia) {
            steps.add(new ArchitectureStep(this));
            steps.add(new BundledJreStep(this, "windows"));
        } else if (media instanceof UnixInstallerMedia) {
            steps.add(new AbstractBaseDirectoryPanel(this) {
            });
            steps.add(new DataFilesPanel(this));
            steps.add(new JreSearchPanel(this, false));
            steps.add(new JreBundlePlatformPanel(this, "linux"));
            steps.add(new JreBundleInstallStep(this));
        } else if (media instanceof UnixArchiveMedia) {
            steps.add(new JreSearchPanel(this, true));
            steps.add(new JreBundlePlatformPanel(this, "linux"));
        } else if (media instanceof RpmMedia) {
            steps.add(new RpmPackagePanel(this));
            steps.add(new JreSearchPanel(this, true));
            steps.add(new JreBundlePlatformPanel(this, "linux"));
        } else if (media instanceof DebianMedia) {
            steps.add(new DebPackagePanel(this));
            steps.add(new JreSearchPanel(this, true));
            steps.add(new JreBundlePlatformPanel(this, "linux"));
        } else if (media instanceof MacFolderMedia) {
            // For macOS folder media the base directory defaults to /Applications.
            steps.add(new AbstractBaseDirectoryPanel(this) {
                @Override
                protected String getStandardBaseDir() {
                    return "/Applications";
                }
            });
            steps.add(new DataFilesPanel(this));
            steps.add(new BundledJreStep(this, "macos"));
            steps.add(new JreBundleInstallStep(this));
            steps.add(new DmgPanel(this));
        } else if (media instanceof MacFolderArchiveMedia) {
            steps.add(new BundledJreStep(this, "macos"));
            steps.add(new DmgPanel(this));
        } else {
            // The chain ends by throwing for any unmatched type, so a constructed wizard always
            // has at least one step.
            throw new IllegalArgumentException("No wizard steps for " + media.getTypeName());
        }
    }

    private static class StepRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Shows the step's title and disables the label for skipped steps; this fits with the
            // list listener refusing to select them.
            WizardStep step = (WizardStep) value;
            super.getListCellRendererComponent(list, step.getTitle(), index, isSelected, cellHasFocus);
            setEnabled(!step.isSkipped());
            return this;
        }
    }

    /**
     * Installer options of Windows installers, which also choose the architecture.
     */
    private static class WindowsInstallerOptions extends CustomBaseDirectoryPanel {
        /**
         * Assigned in createComponents and then used by addCustomFields, loadSettings,
         * saveSettings and the summary.
         */
        private ArchitecturePanel architecturePanel;

        WindowsInstallerOptions(MediaWizard wizard) {
            super(wizard);
        }

        @Override
        protected String getStandardBaseDir() {
            // The Windows defaults are a Program Files base directory with a backslash separator.
            return "C:\\Program Files";
        }

        @Override
        protected String getPathSeparator() {
            return "\\";
        }

        @Override
        protected void createComponents() {
            super.createComponents();
            architecturePanel = new ArchitecturePanel();
        }

        @Override
        protected void addCustomFields(JPanel contentPanel) {
            JPanel panel = new JPanel(new MigLayout("insets 0"));
            architecturePanel.addToPanel(panel);
            contentPanel.add(panel, "growx");
        }

        @Override
        public void loadSettings() {
            super.loadSettings();
            // The architecture is read from and written to the same media the wizard edits, after
            // the base class handles its own fields.
            architecturePanel.setValue(getWizard().getMedia());
        }

        @Override
        public void saveSettings() {
            super.saveSettings();
            architecturePanel.applyTo(getWizard().getMedia());
        }

        @Override
        protected void addSummaryEntries(List<String[]> entries, MediaFile config) {
            super.addSummaryEntries(entries, config);
            // The architecture entry follows the base class's entries in the summary.
            ArchitecturePanel.addSummaryEntry(entries, config);
        }
    }

    /**
     * The architecture of Windows archives.
     */
    private static class ArchitectureStep extends MediaWizardStep {
        private ArchitecturePanel architecturePanel;

        ArchitectureStep(MediaWizard wizard) {
            // The class name serves as the step ID.
            super(wizard, ArchitectureStep.class.getName());
            initialize();
        }

        @Override
        public String getTitle() {
            return "Architecture";
        }

        @Override
        protected String getSubtitle() {
            return "Choose the architecture of the executables";
        }

        @Override
        protected void createComponents() {
            super.createComponents();
            architecturePanel = new ArchitecturePanel();
        }

        @Override
        protected JPanel createContentPanel() {
            JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow]"));
            architecturePanel.addToPanel(panel);
            return panel;
        }

        @Override
        public void loadSettings() {
            // The base loadSettings and saveSettings are not called; the architecture panel is the
            // only field this step places in its content.
            architecturePanel.setValue(getWizard().getMedia());
        }

        @Override
        public void saveSettings() {
            architecturePanel.applyTo(getWizard().getMedia());
        }

        @Override
        public void printSummary(PrintWriter out, MediaFile config) {
            // Builds the same architecture entry that WindowsInstallerOptions adds, but as a table
            // of its own.
            List<String[]> entries = new ArrayList<>();
            ArchitecturePanel.addSummaryEntry(entries, config);
            SummaryUtil.printTable(out, entries);
        }
    }
}

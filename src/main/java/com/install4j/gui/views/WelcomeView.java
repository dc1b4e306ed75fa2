/*
 * Hosts the project-wide settings steps, with a list of step titles on the left and, on the right,
 * the selected step's title, description and card. showStep is the one path for switching steps:
 * it writes back and validates the current step, refuses the switch when the check fails, then
 * loads and shows the new step. reload hooks a listener that marks the project modified into the
 * general settings and two of their sub-configurations, then fills every step. applyData writes
 * every step back, and setActive swaps between the steps and a placeholder shown while no project
 * is open. Steps also get a text field decoration that inserts compiler variables.
 */
package com.install4j.gui.views;

import com.welneria.internal.gui.TextLabel;
import com.melmedor.wizard.components.TextFieldWrapper;
import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.config.VariableResolver;
import com.install4j.config.variables.VariableValue;
import com.install4j.gui.Project;
import com.install4j.gui.views.components.icons.IconSet;
import com.install4j.gui.views.jdk.JreBundlesView;
import com.install4j.gui.views.settings.CodeSigningView;
import com.install4j.gui.views.settings.CompilerVariablesView;
import com.install4j.gui.views.settings.JavaVersionStep;
import com.install4j.gui.views.settings.LanguagesStep;
import com.install4j.gui.views.settings.MediaFileOptionsStep;
import com.install4j.jdkdownload.ProjectData;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The "General Settings" view: the project-wide settings steps, listed by title on the left with
 * the selected step on the right. Each step is filled from the project when one is opened and when
 * it is shown, and written back when it is left and when the main window applies the views. A
 * step whose check fails cannot be left.
 */
public class WelcomeView extends ViewBase implements TextFieldWrapper {
    public static final String VIEW_NAME = "General Settings";
    /**
     * These name the two cards of content: a placeholder for when no project is open, and the step
     * panel.
     */
    private static final String NO_PROJECT_CARD = "noProject";
    private static final String STEPS_CARD = "steps";

    private final List<SettingsStepView> steps = new ArrayList<>();
    private final JList<SettingsStepView> stepList;
    /**
     * Holds one card per step, keyed by the step's title, so showStep finds a step's card by its
     * title.
     */
    private final JPanel stepCards = new JPanel(new CardLayout());
    private final JPanel content = new JPanel(new CardLayout());
    private final JLabel titleLabel = new JLabel();
    private final TextLabel descriptionLabel = new TextLabel();
    /**
     * A single instance is shared by every property source that reload registers it with, which is
     * what makes the remove-then-add pairs there work.
     */
    private final PropertyChangeListener changeListener = e -> {
        if (getProject() != null) {
            getProject().setModified(true);
        }
    };
    private SettingsStepView currentStep;
    /**
     * Set while showStep puts the selection back on a step that failed its check, so the list
     * listener does not start another switch.
     */
    private boolean reverting;

    public WelcomeView(Project frame) {
        super(frame, VIEW_NAME, VIEW_NAME);
        // The order of these calls is the order of the list and of the cards.
        addStep(new JavaVersionStep(this));
        addStep(new LanguagesStep(this));
        addStep(new MediaFileOptionsStep(this));
        addStep(new CompilerVariablesView(this));
        addStep(new CodeSigningView(this));
        addStep(new JreBundlesView(this));

        stepList = new JList<>(steps.toArray(new SettingsStepView[0]));
        stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                SettingsStepView step = (SettingsStepView) value;
                super.getListCellRendererComponent(list, step.getTitle(), index, isSelected, cellHasFocus);
                setFont(getFont().deriveFont(step.isStepOptional() ? Font.PLAIN : Font.BOLD));
                return this;
            }
        });
        stepList.addListSelectionListener(e -> {
            // Ignores intermediate selection events, the selection reset done while reverting, and
            // a cleared selection.
            if (!e.getValueIsAdjusting() && !reverting && stepList.getSelectedValue() != null) {
                showStep(stepList.getSelectedValue());
            }
        });

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2));
        JPanel stepPanel = new JPanel(new MigLayout("insets 0, wrap 1, fill", "[grow, fill]", "[][][grow, fill]"));
        stepPanel.add(titleLabel);
        stepPanel.add(descriptionLabel, "wmin 100, hmin pref, gapbottom para");
        stepPanel.add(stepCards, "hmin 0");

        content.add(new JLabel("Open or create a project to edit its general settings.", JLabel.CENTER), NO_PROJECT_CARD);
        content.add(stepPanel, STEPS_CARD);
        setLayout(new MigLayout("insets 10, fill", "[][grow, fill]", "[grow, fill]"));
        add(new JScrollPane(stepList), "wmin 160");
        add(content);
        // Selecting the first entry fires the listener, which shows the first step; with no
        // project open yet, nothing is loaded or saved.
        stepList.setSelectedIndex(0);
    }

    private void addStep(SettingsStepView step) {
        // Each step builds its widgets before it is wrapped, and its title becomes its card name.
        step.initialize();
        steps.add(step);
        JComponent card = step;
        if (step.isScrollable()) {
            // Only vertical scrolling is offered, because the steps track the viewport width and a
            // horizontal bar is never needed.
            JScrollPane scrollPane = new JScrollPane(step, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            card = scrollPane;
        }
        stepCards.add(card, step.getTitle());
    }

    @Override
    public String getTitle() {
        return VIEW_NAME;
    }

    /**
     * The title of the step shown.
     */
    @Override
    public String getSubsection() {
        return currentStep != null ? currentStep.getTitle() : null;
    }

    public Project getMainWindow() {
        return getFrame();
    }

    public List<SettingsStepView> getSteps() {
        return steps;
    }

    public SettingsStepView getCurrentStep() {
        return currentStep;
    }

    /**
     * Shows the step, after writing back and checking the one shown so far. Returns false, and keeps
     * the shown step, when its check fails.
     */
    public boolean showStep(SettingsStepView step) {
        // Returning early also ends the re-entrant call made by setSelectedValue below, because by
        // then currentStep is already the new step.
        if (step == currentStep) {
            return true;
        }
        if (currentStep != null) {
            // Without a project there is nothing to save or check, so the step is left without a
            // check.
            if (getProject() != null) {
                currentStep.saveSettings();
                if (!currentStep.validateSettings()) {
                    // Selecting the old step again undoes the user's click in the list; the flag
                    // stops that selection from calling showStep.
                    reverting = true;
                    stepList.setSelectedValue(currentStep, true);
                    reverting = false;
                    return false;
                }
            }
            // onHide runs only once the step may really be left.
            currentStep.onHide();
        }
        currentStep = step;
        stepList.setSelectedValue(step, true);
        titleLabel.setText(step.getTitle());
        descriptionLabel.setText(step.getDescription());
        ((CardLayout) stepCards.getLayout()).show(stepCards, step.getTitle());
        if (getProject() != null) {
            // Refills the step each time it is shown, with firstTime false; reload is the only
            // caller that passes true.
            step.loadSettings(false);
        }
        step.onShow();
        // Help texts set their carets while they are laid out, which scrolls a long step down.
        SwingUtilities.invokeLater(() -> step.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));
        // After the switch getSubsection returns the new step's title; the change is fired on the
        // view container only when a frame and its root view panel are available.
        if (getFrame() != null && getFrame().getRootViewPanel() != null) {
            getFrame().getRootViewPanel().getViewContainer().fireChange();
        }
        return true;
    }

    /**
     * Fills every step from the project just handed to loadData, and marks the project modified
     * whenever a step changes its general settings.
     */
    @Override
    public void reload() {
        ProjectConfig project = getProject();
        if (project == null) {
            return;
        }
        InstallerSettings settings = project.getInstallerSettings();
        // Removing before adding keeps each source at one registration of changeListener, however
        // often reload runs.
        settings.removePropertyChangeListener(changeListener);
        settings.addPropertyChangeListener(changeListener);
        settings.getCodeSigningConfig().removePropertyChangeListener(changeListener);
        settings.getCodeSigningConfig().addPropertyChangeListener(changeListener);
        settings.getJreBundlesDefaultConfig().removePropertyChangeListener(changeListener);
        settings.getJreBundlesDefaultConfig().addPropertyChangeListener(changeListener);
        // Every step, shown or not, is filled with firstTime set.
        for (SettingsStepView step : steps) {
            step.loadSettings(true);
        }
    }

    @Override
    public void applyData(ProjectData projectData) {
        // Every step is written back, not only the one shown, and only while a project is open.
        if (getProject() != null) {
            for (SettingsStepView step : steps) {
                step.saveSettings();
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The steps card is shown only while the view is active and a project is open; otherwise
        // the placeholder is shown.
        stepList.setEnabled(active);
        ((CardLayout) content.getLayout()).show(content, active && getProject() != null ? STEPS_CARD : NO_PROJECT_CARD);
    }

    /**
     * Adds a button that inserts a compiler variable at the caret: the project's own variables
     * first, then the system variables.
     */
    @Override
    public JComponent decorate(JTextField textField, boolean fileMode) {
        JButton button = new JButton(IconSet.VARIABLE_SELECTOR);
        button.setToolTipText("Insert a compiler variable");
        // Because the button cannot take the focus, the field's caret and selection stay in place,
        // and insertVariable puts the variable there.
        button.setFocusable(false);
        button.setEnabled(textField.isEnabled());
        // From here on the button follows the field's enabled state.
        textField.addPropertyChangeListener("enabled", e -> button.setEnabled(textField.isEnabled()));
        button.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            // The separator appears only when the project has variables of its own to list above
            // the system ones.
            if (getProject() != null && !getProject().getCompilerVariables().getVariables().isEmpty()) {
                for (VariableValue variable : getProject().getCompilerVariables().getVariables()) {
                    menu.add(variable.getName()).addActionListener(a -> insertVariable(textField, variable.getName()));
                }
                menu.addSeparator();
            }
            for (String name : VariableResolver.VARIABLE_NAMES) {
                menu.add(name).addActionListener(a -> insertVariable(textField, name));
            }
            menu.show(button, 0, button.getHeight());
        });
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow, fill]2[]"));
        panel.setOpaque(false);
        panel.add(textField);
        panel.add(button);
        return panel;
    }

    private void insertVariable(JTextField textField, String name) {
        // Replaces the selection with a reference, or inserts it at the caret when nothing is
        // selected; the name foo gives ${compiler:foo}.
        textField.replaceSelection("${compiler:" + name + "}");
        textField.requestFocusInWindow();
        // The inserted text is written back to the project and marked modified at once, rather
        // than when the field loses the focus.
        if (currentStep != null && getProject() != null) {
            currentStep.saveSettings();
            currentStep.modified();
        }
    }
}

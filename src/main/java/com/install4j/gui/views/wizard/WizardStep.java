package com.install4j.gui.views.wizard;

import com.welneria.internal.gui.LayoutUnits;
import com.install4j.DialogUtil;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * One page of a wizard. {@link #initialize()} builds it once: {@link #createComponents()},
 * {@link #addListeners()}, then {@link #createContentPanel()}. The wizard then calls
 * {@link #loadSettings()} to fill it from the media file, {@link #activate()} when it is shown,
 * {@link #saveSettings()} when it is left and {@link #validateInput()} before finishing. The step's
 * component name is its ID.
 */
public abstract class WizardStep extends JPanel implements ActionListener {
    /**
     * The left gap of controls that belong to the option above them.
     */
    protected static final int INDENT = LayoutUnits.EXTRA_INDENT;

    private final WizardContainer parentView;

    protected WizardStep(WizardContainer parentView, String id) {
        this.parentView = parentView;
        setName(id);
    }

    public abstract String getTitle();

    /**
     * One line under the title that says what the step is for.
     */
    protected String getSubtitle() {
        return "";
    }

    public String getSubtitleText() {
        return getSubtitle();
    }

    protected abstract JPanel createContentPanel();

    /**
     * Writes this step's rows of the media file's summary.
     */
    public abstract void printSummary(PrintWriter out, MediaFile config);

    protected void initialize() {
        createComponents();
        addListeners();
        setLayout(new BorderLayout());
        JPanel contentPanel = createContentPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Creates the components; subclasses call super first.
     */
    protected void createComponents() {
    }

    protected void addListeners() {
    }

    /**
     * Fills the components from the media file.
     */
    public void loadSettings() {
    }

    /**
     * Writes the components into the media file.
     */
    public void saveSettings() {
    }

    /**
     * Checks the input and tells the user what is wrong; false keeps the wizard from finishing.
     */
    public boolean validateInput() {
        return true;
    }

    /**
     * Called each time the step is shown.
     */
    public void activate() {
        updateButtonVisibility();
    }

    /**
     * Shows or hides buttons that depend on the state of the program.
     */
    public void updateButtonVisibility() {
    }

    /**
     * A skipped step is not shown and not checked.
     */
    public boolean isSkipped() {
        return false;
    }

    /**
     * Events of the step's own components that a subclass does not handle count as a change.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        parentView.propertyChange(new PropertyChangeEvent(this, "configModified", false, true));
    }

    public WizardContainer getParentView() {
        return parentView;
    }

    /**
     * The main window.
     */
    public Project getProject() {
        return parentView.getDistributionView().getFrame();
    }

    /**
     * The open project, which module lists are resolved against.
     */
    public ProjectConfig getModuleContext() {
        return parentView.getDistributionView().getProject();
    }

    public Window getDialogParent() {
        return parentView.getParentWindow();
    }

    protected void showStep(String id) {
        parentView.showStep(id);
    }

    /**
     * The text field as it is added to the page, decorated by the view.
     */
    protected JComponent wrapTextField(JTextField textField) {
        return parentView.getDistributionView().decorate(textField);
    }

    protected JPanel createTitledPanel(String title, LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        return panel;
    }

    /**
     * Shows the message and puts the focus on the component.
     */
    protected void reportError(@NotNull String reason, JComponent comp) {
        DialogUtil.showMessage(getDialogParent(), reason, null, JOptionPane.WARNING_MESSAGE);
        if (comp != null) {
            comp.requestFocusInWindow();
        }
    }

    protected boolean checkNotEmpty(JTextField field) {
        if (field.getText().trim().isEmpty()) {
            reportError("Please fill in the required field.", field);
            return false;
        }
        return true;
    }

    /**
     * Shows the step with the ID first, so the message points at a visible field.
     */
    protected boolean checkNotEmpty(String stepId, JTextField field, String message) {
        if (field.getText().trim().isEmpty()) {
            showStep(stepId);
            reportError(message + ".", field);
            return false;
        }
        return true;
    }

    /**
     * The field must hold an HTTP or HTTPS URL; a URL with variables is checked when it is built.
     */
    protected boolean checkUrl(JTextField field) {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            showStep(getName());
            reportError("Please enter the HTTP download URL.", field);
            return false;
        }
        if (text.contains("${")) {
            return true;
        }
        try {
            String protocol = new URL(text).getProtocol();
            if (protocol.equals("http") || protocol.equals("https")) {
                return true;
            }
        } catch (MalformedURLException e) {
            // reported below
        }
        showStep(getName());
        reportError("The download URL must be an HTTP or HTTPS URL.", field);
        return false;
    }
}

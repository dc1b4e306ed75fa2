package com.install4j.gui.views;

import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.HelpTextPanel;
import com.install4j.DialogUtil;
import com.install4j.config.InstallerSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.Project;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * One step of the general settings, shown by the {@link WelcomeView}. The view calls
 * {@link #initialize()} once, then {@link #loadSettings(boolean)} whenever the step is filled from
 * the project and {@link #saveSettings()} to write the widgets back. Text fields also write back
 * when they lose the focus; edits mark the project modified.
 */
public abstract class SettingsStepView extends JPanel implements Scrollable {
    private final WelcomeView wizardView;
    private final FocusListener focusListener = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            if (getProject() != null) {
                saveSettings();
            }
        }
    };
    private boolean initialized;

    protected SettingsStepView(WelcomeView wizardView) {
        this.wizardView = wizardView;
    }

    public abstract String getTitle();

    public abstract String getDescription();

    /**
     * The help topic of the step, or null.
     */
    public String getHelpId() {
        return null;
    }

    /**
     * Steps that are not optional hold settings every build needs; the view lists them in bold.
     */
    protected boolean isStepOptional() {
        return true;
    }

    /**
     * Whether the view puts the step into a scroll pane.
     */
    public boolean isScrollable() {
        return true;
    }

    /**
     * Creates, lays out and wires the widgets; later calls do nothing.
     */
    public final void initialize() {
        if (!initialized) {
            initialized = true;
            createComponents();
            layoutComponents();
            addListeners();
        }
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    protected void addListeners() {
    }

    /**
     * Fills the widgets from the project; firstTime is set when a project has just been opened.
     */
    public void loadSettings(boolean firstTime) {
    }

    public void saveSettings() {
    }

    /**
     * Checks the step; on a problem shows it with {@link #showError} and returns false.
     */
    public boolean validateSettings() {
        return true;
    }

    /**
     * Called when the step becomes the one shown.
     */
    protected void onShow() {
    }

    /**
     * Called when another step is shown instead of this one.
     */
    protected void onHide() {
    }

    public WelcomeView getWizardView() {
        return wizardView;
    }

    public Project getMainWindow() {
        return wizardView.getMainWindow();
    }

    /**
     * The open project, or null while none is open.
     */
    public ProjectConfig getProject() {
        return wizardView.getProject();
    }

    /**
     * The general settings of the open project, which these steps edit.
     */
    public InstallerSettings getValueEditor() {
        return getProject().getInstallerSettings();
    }

    /**
     * Marks the open project modified.
     */
    public void modified() {
        if (getProject() != null) {
            getProject().setModified(true);
        }
    }

    /**
     * Writes the step to the project when a text field loses the focus.
     */
    protected FocusListener getFocusListener() {
        return focusListener;
    }

    /**
     * Shows the message and puts the focus into the component, if there is one.
     */
    protected void showError(String message, JComponent component) {
        DialogUtil.showMessage(this, getTitle(), message, JOptionPane.ERROR_MESSAGE);
        if (component != null) {
            component.requestFocusInWindow();
        }
    }

    /**
     * One column of full-width rows.
     */
    protected void setupPanelLayout() {
        setLayout(new MigLayout("insets 0, wrap 1, fillx", "[grow, fill]"));
    }

    protected JPanel createTitledPanel(String title) {
        return ComponentLayout.createTitledPanel(title);
    }

    /**
     * The field with a button that inserts compiler variables.
     */
    protected JComponent wrapTextField(JTextField textField) {
        return wizardView.decorate(textField);
    }

    /**
     * Adds a label and its component as a row of a two-column panel. Labels of mandatory fields are
     * bold; grow widens the component to the column.
     */
    protected void addLabeledComponent(String label, Icon icon, JComponent component, JPanel panel, boolean mandatory, boolean grow, String helpHtml) {
        JLabel jLabel = new JLabel(label, icon, JLabel.LEADING);
        if (mandatory) {
            jLabel.setFont(jLabel.getFont().deriveFont(Font.BOLD));
        }
        jLabel.setLabelFor(component);
        panel.add(jLabel);
        HelpTextPanel.addWithHelp(component, grow ? "growx" : "", panel, helpHtml);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Math.max(16, orientation == SwingUtilities.VERTICAL ? visibleRect.height - 16 : visibleRect.width - 16);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Fills a taller viewport; scrolls once the viewport is lower than the step needs.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}

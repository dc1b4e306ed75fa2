/*
 * Wizard page that shows an indeterminate "Preparing bundle" state and exposes a ProgressReporter
 * that feeds a progress panel while the bundle is built. initComponents creates the panel and the
 * reporter before createPanel adds the panel, and it hides Next and Back so the user cannot leave
 * the page mid-build.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.ProgressPanel;
import com.welneria.internal.gui.TextLabel;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;
import com.install4j.jdk.JdkProgressDisplay;
import com.install4j.jdk.ProgressReporter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BundleProgressPage extends WizardPage {
    private static final String CLASS_NAME = BundleProgressPage.class.getName();

    private JLabel statusLabel;
    private ProgressPanel progressBar;
    /**
     * Handed out through getProgressReporter. Progress reported to it is displayed in progressBar.
     */
    private ProgressReporter progressReporter;

    public BundleProgressPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        init();
    }

    public ProgressReporter getProgressReporter() {
        return progressReporter;
    }

    @Override
    protected JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    
        result.add(new TextLabel("Please wait while the JRE bundle is being created."), "growx, wrap para");
        result.add(progressBar, "growx");
        return result;
    }

    @Override
    protected String getTitle() {
        return "Creating JRE bundle";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        statusLabel = new JLabel(" ");
        progressBar = new ProgressPanel(true);
        progressReporter = new JdkProgressDisplay(progressBar);
        startPreparing();
        // Hiding both navigation buttons leaves no control on this page for moving off it.
        nextButton.setVisible(false);
        backButton.setVisible(false);
    }

    /**
     * Public so callers can return the panel to its indeterminate preparing state, for example
     * after reporting has moved the bar and a new bundle is about to start.
     */
    public void startPreparing() {
        progressBar.setMessage("Preparing bundle ..."); // NOI18N
        progressBar.setIndeterminate(true);
    }
}

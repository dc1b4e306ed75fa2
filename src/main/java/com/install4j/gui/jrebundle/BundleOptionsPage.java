/*
 * Wizard page that collects optional bundle-creation settings: an output directory, a bundle ID, a
 * Java version override and whether JAR files are packed. Each optional value is paired with a
 * checkbox, and the getters return null when that box is unchecked so callers can fall back to
 * defaults. Clicking Next runs validation first and advances only when every check passes. The
 * output directory chooser reads and writes the project's output directory, so that choice is
 * shared with the project.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.HelpTextPanel;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.NumberField;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.text.PlainTextField;
import com.install4j.api.Util;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;
import com.install4j.gui.Project;
import com.install4j.DialogUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundleOptionsPage extends WizardPage {
    private static final String CLASS_NAME = BundleOptionsPage.class.getName();

    private JCheckBox outputDirCheckBox;
    private JTextField outputDirField;
    private JButton browseButton;
    private JCheckBox bundleIdCheckBox;
    private JTextField bundleIdField;
    private JCheckBox javaVersionCheckBox;
    private NumberField javaVersionField;
    private JCheckBox packJarsCheckBox;

    public BundleOptionsPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        this.init();
    }

    @Override
    protected String getTitle() {
        return "Customize bundle creation options";
    }

    /**
     * Returns trimmed text only while the checkbox is selected; null means no custom directory.
     */
    @Nullable
    public String getOutputDirectory() {
        if (outputDirCheckBox.isSelected())
            return outputDirField.getText().trim();
        else return null;
    }

    @Nullable
    public String getBundleId() {
        if (bundleIdCheckBox.isSelected())
            return bundleIdField.getText().trim();
        else return null;
    }

    /**
     * Trimmed text such as "11.0" is returned as typed; its syntax is checked only by
     * validateJavaVersion.
     */
    @Nullable
    public String getJavaVersion() {
        if (javaVersionCheckBox.isSelected())
            return javaVersionField.getText().trim();
        else return null;
    }

    /**
     * Reports the checkbox state even while onPageShow has hidden the box for a JDK, so the value
     * stays at its last setting, which starts as true.
     */
    public boolean isPackJars() {
        return packJarsCheckBox.isSelected();
    }

    /**
     * Clears only the Java version and bundle ID; the output directory text and all checkbox
     * states are kept.
     */
    public void resetFields() {
        javaVersionField.setText("");
        bundleIdField.setText("");
    }

    public void focusBundleId() {
        bundleIdField.requestFocus();
    }

    @Override
    public void onPageShow() {
        // With hidemode 3 in the layout, the hidden checkbox also gives up its space, so the row
        // collapses when a JDK is selected.
        packJarsCheckBox.setVisible(!getContext().isJdkSelected());
        super.onPageShow();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Only the Next button is gated by validation; any other source, such as Back, is passed
        // on unchecked.
        if (ev.getSource() == nextButton) {
            if (!validateInput())
                return;
            super.actionPerformed(ev);
        }  else super.actionPerformed(ev);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        outputDirCheckBox = new JCheckBox("Custom output directory:");
        outputDirField = new PlainTextField();
        browseButton = ButtonFactory.createBrowseButton();

        bundleIdCheckBox = new JCheckBox("Custom bundle ID:");
        bundleIdField = new PlainTextField();

        javaVersionCheckBox = new JCheckBox("Custom Java version:");
        // Decimal points and underscores are allowed so that versions like 1.8.0_202 can be typed;
        // validateJavaVersion splits on both characters.
        javaVersionField = new NumberField(10);
        javaVersionField.setDecimalPointAllowed(true);
        javaVersionField.setUnderscoreAllowed(true);

        // Starts selected, so packing is on unless the user clears it.
        packJarsCheckBox = new JCheckBox("Pack JAR files", true);

    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(e -> chooseOutputDirectory());
    }

    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));

        mainPanel.add(new TextLabel("Output directory and bundle file name are chosen so that the install4j IDE can suggest suitable JRE bundles in the \"Bundled JRE\" step of the media wizard."), "spanx, growx, wrap para");

        mainPanel.add(outputDirCheckBox);
        HelpTextPanel.addWithHelp(ButtonFactory.createBrowsePanel(ComponentLayout.bindEnabled(outputDirField, outputDirCheckBox),
                ComponentLayout.bindEnabled(browseButton, outputDirField)
        ), "growx", mainPanel, "By default, the JRE bundle file is saved to the <tt>jres</tt> directory in your " +
                "install4j installation directory. If that directory is not writable, the <tt>" + getJreDirectoryHint() + "</tt> directory is used. Bundles " +
                "in the default directory will be suggested by the IDE." +
                "<p>You can also save your bundle to any other directory and use the <b>Manual entry</b> option in the " +
                "\"Bundled JRE\" step of the media wizard to select the bundle file." +
                "");

        mainPanel.add((bundleIdCheckBox));
        HelpTextPanel.addWithHelp(ComponentLayout.bindEnabled(bundleIdField, bundleIdCheckBox), "growx", mainPanel,
                    "This ID will be appended to the file name preceded by an underscore. " +
                            "It will be shown in the IDE and allows you to differentiate multiple bundles " +
                            "with the same architecture and Java version.");

        mainPanel.add(javaVersionCheckBox);
        HelpTextPanel.addWithHelp(ComponentLayout.bindEnabled(javaVersionField, javaVersionCheckBox), mainPanel,
                "If the auto-detected full Java version is not suitable, you can change it here. For example, you can enter a Java version without the patch level, like \"11.0\"." +
                        "<p>This will only change the file name of the generated JRE bundle, not the contents of the bundle.</p>");


        mainPanel.add(ComponentLayout.createLabeledRow(new TextLabel("All files from the selected JRE except for a shared classes archive will be included in the JRE bundle."), packJarsCheckBox), "spanx, growx, newline para, wrap para");
        HelpTextPanel.addWithHelp(packJarsCheckBox, mainPanel,
                "When JAR files are packed, the JRE bundle is substantially smaller. On macOS, the single bundle archive only works with unpacked JAR files.");

        return mainPanel;
    }

    @NotNull
    private String getJreDirectoryHint() {
        // Builds the per-user fallback path shown in the help text, for example
        // %USERPROFILE%\.install4j8\jres on Windows or $HOME/.install4j8/jres elsewhere; the
        // variable is shown literally, not expanded.
        return (Util.isWindows() ? "%USERPROFILE%" : "$HOME") + File.separator + ".install4j8" + File.separator + "jres";
    }

    /**
     * The checks run in a fixed order joined by short-circuit &&, so the first failing check stops
     * all later ones.
     */
    private boolean validateInput() {
        return validateRequired(CLASS_NAME, outputDirField, "Please enter the output directory") &&
                validateOutputDirectory() &&
                validateJavaVersion() &&
                validateRequired(CLASS_NAME, bundleIdField, "Please enter the custom id");
    }

    /**
     * A disabled field means no custom version is wanted, so it passes without further checks.
     */
    private boolean validateJavaVersion() {
        if (!javaVersionField.isEnabled())
            return true;
        if (!validateRequired(CLASS_NAME, javaVersionField, "Please enter the Java version"))
            return false;
        // every part separated by '.' or '_' must be numeric
        StringTokenizer tokenizer = new StringTokenizer(javaVersionField.getText().trim(), "._");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            try {
                Integer.parseInt(token);
            } catch (NumberFormatException e) {
                DialogUtil.showMessage(getOwnerWindow(), "Please enter a valid version number.", null, JOptionPane.ERROR_MESSAGE);
                javaVersionField.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Passes when the field is disabled; otherwise the raw field text must name an existing
     * directory.
     */
    private boolean validateOutputDirectory() {
        if (!outputDirField.isEnabled())
            return true;
        File file = new File(outputDirField.getText());
        if (file.exists() && file.isDirectory())
            return true;
        else {
            DialogUtil.showMessage(getOwnerWindow(), "Invalid directory", "The selected output directory does not exist.", JOptionPane.WARNING_MESSAGE);
            outputDirField.requestFocus();
            return false;
        }
    }

    /**
     * Opens the chooser at the project's output directory. On confirmation the choice is written
     * back to the project and into the field; a cancelled dialog returns null and leaves both
     * unchanged.
     */
    private void chooseOutputDirectory() {
        Project project = getContext().getProject();
        File dir = project.getOutputDirectory();
        File newDir = ButtonFactory.chooseDirectory(getOwnerWindow(), dir, "Choose output directory");
        if (newDir != null) {
            project.setOutputDirectory(newDir);
            outputDirField.setText(newDir.getPath());
        }
    }
}

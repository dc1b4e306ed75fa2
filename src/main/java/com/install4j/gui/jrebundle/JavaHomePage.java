/*
 * Wizard page where the user picks the Java home directory that the JRE bundle is built from. A
 * browse button opens a directory chooser, and its start folder is remembered across page
 * instances in a static field. Clicking Next validates the path. It must exist, look like a Java
 * home and belong to the current platform. If it holds an embedded jre folder, the user may switch
 * to that JRE or stay on the page.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.ButtonFactory;
import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.gui.TextLabel;
import com.welneria.internal.gui.text.PlainTextField;
import com.welneria.internal.util.UserDirectories;
import com.install4j.api.Util;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;
import com.install4j.jdk.JdkHomeKt;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.DialogUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public class JavaHomePage extends WizardPage {
    /**
     * Set as the component name of the Java home text field.
     */
    public static final String JAVA_HOME_KEY = "javaHome";
    private static final String CLASS_NAME = JavaHomePage.class.getName();

    /**
     * Static, so the chooser's start folder is shared by every instance of this page; it stays
     * null until the first confirmed choice.
     */
    private static File lastDirectory;

    private JTextField javaHomeField;
    private JButton browseButton;

    public JavaHomePage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        this.init();
    }

    @Override
    protected String getTitle() {
        return "Select the JRE";
    }

    @NotNull
    public String getJavaHome() {
        return javaHomeField.getText().trim();
    }

    public void clearField() {
        javaHomeField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // Browse clicks arrive here because addListeners registers this page as the button's
        // listener; Next is passed on only after validation.
        if (source == browseButton) {
            chooseJavaHome();
        } else if (source == nextButton) {
            if (!validateInput()) return;
            super.actionPerformed(ev);
        } else {
            super.actionPerformed(ev);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        javaHomeField = new PlainTextField("");
        javaHomeField.setName(JAVA_HOME_KEY);
        browseButton = ButtonFactory.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[grow]"));

        mainPanel.add(new TextLabel("Please choose the Java home directory of the JDK for which a JRE bundle should be created.\n\n" +
                "The JDK configured on the General Settings->JRE Bundles step must have the same major version number, otherwise the downloaded JDK tools that are required to produce the JRE bundle will not work."), "growx, wrap para");

        mainPanel.add(ButtonFactory.createBrowsePanel(javaHomeField, browseButton), "growx, wrap unrel");

        return mainPanel;
    }

    private boolean validateInput() {
        // Short-circuit: the directory checks are skipped once the required-field check fails.
        return validateRequired(CLASS_NAME, javaHomeField, "Please enter the Java home directory") && validateJavaHome();
    }

    private boolean validateJavaHome() {
        // Reads the trimmed path, so surrounding spaces do not cause a false "does not exist".
        File file = new File(getJavaHome());
        if (file.exists() && file.isDirectory()) {
            // An existing directory that isJavaHome rejects ends validation with a warning; on
            // macOS the message also mentions Contents/Home and its jre subfolder.
            if (!JdkHomeKt.isJavaHome(file)) {
                DialogUtil.showMessage(getOwnerWindow(), "Invalid directory",
                        "The selected Java home directory does not seem to contain a valid JRE.\n" +
                                "A valid Java home directory of a JRE must contain \"bin\" and \"lib\" directories" + (Util.isMacOS() ? "\nin the \"Contents/Home\" directory or its \"jre\" subdirectory" : "") + ".", JOptionPane.WARNING_MESSAGE);
                javaHomeField.requestFocus();
                return false;
            }
            // a JDK with an embedded "jre" directory: offer to use that JRE instead
            File jreFile = new File(file, "jre");
            // Accepting replaces the field text with the jre subfolder and continues, but the
            // platform check below still runs on the directory first selected. Declining keeps the
            // user on the page.
            if (jreFile.exists() && jreFile.isDirectory() && JdkHomeKt.isJavaHome(jreFile)) {
                if (DialogUtil.showOptionDialog(getOwnerWindow(), "JDKs cannot be bundled",
                        "The selected Java home directory seems to contain a JDK.\n" +
                                "A JDK cannot be bundled. Should the included JRE be used instead?.", DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
                    javaHomeField.setText(jreFile.getPath());
                } else {
                    javaHomeField.requestFocus();
                    return false;
                }
            }
            if (!JdkHomeKt.isUsableJava(file)) {
                DialogUtil.showMessage(getOwnerWindow(), "Different platform",
                        "The JRE bundle wizard can only create JRE bundles for the platform you're currently running on.\nThe selected directory contains a JRE for a different platform.", JOptionPane.WARNING_MESSAGE);
                javaHomeField.requestFocus();
                return false;
            }
            return true;
        } else {
            DialogUtil.showMessage(getOwnerWindow(), "Invalid directory", "The selected Java home directory does not exist.", JOptionPane.WARNING_MESSAGE);
            javaHomeField.requestFocus();
            return false;
        }
    }

    private void chooseJavaHome() {
        // The first use starts in the user's home directory; later uses start in the parent of the
        // last choice.
        File dir = ButtonFactory.chooseDirectory(getOwnerWindow(), lastDirectory == null ? UserDirectories.getHomeDirectory() : lastDirectory, "Choose Java home directory");
        if (dir != null) {
            // on macOS, map a selected Contents/Home directory back to the bundle directory
            if (Util.isMacOS() && dir.getPath().endsWith("Contents/Home")) {
                // Example: /Library/Java/JavaVirtualMachines/x.jdk/Contents/Home becomes
                // /Library/Java/JavaVirtualMachines/x.jdk.
                dir = dir.getParentFile().getParentFile();
            }
            javaHomeField.setText(dir.getPath());
            // Storing the parent makes the next chooser open beside the chosen folder, for example
            // in JavaVirtualMachines after picking x.jdk.
            lastDirectory = dir.getParentFile();
        }
    }
}

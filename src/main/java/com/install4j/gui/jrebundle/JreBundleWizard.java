/*
 * Steps a modal dialog through choosing a Java home, modules and options, then runs the bundler on
 * a daemon thread while a progress page shows. Afterwards it shows the created file or returns to
 * the options page. Pages are cards in one CardLayout keyed by their names, and showPage is the
 * only place that switches cards and tells the page it is shown. Leaving the Java home page fixes
 * the home, whether it is Java 9 or later, and whether it has jmods, and the WizardContext methods
 * hand these to the pages. The bundler field is non-null exactly while a run is in progress, and
 * it decides what closing the window does.
 */
package com.install4j.gui.jrebundle;

import com.welneria.internal.gui.DialogOption;
import com.melmedor.config.ConfigBean;
import com.install4j.DialogUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.gui.Project;
import com.install4j.gui.wizard.WizardContext;
import com.install4j.gui.wizard.WizardPage;
import com.install4j.jdk.DelegatingJdkSourceConfig;
import com.install4j.jdk.JdkHomeKt;
import com.install4j.jdk.JdkInfo;
import com.install4j.jdk.ProgressReporter;
import com.install4j.jre.archive.JdkVersionInfo;
import com.install4j.jrebundle.BundleEnvironment;
import com.install4j.jrebundle.JreBundler;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JRE bundle wizard: Java home, modules and options pages, then the progress page while
 * {@link JreBundler} builds the bundle from the values of those pages, then the page that shows
 * the bundle file. The dialog is modal; it is opened with setVisible(true).
 */
public class JreBundleWizard extends JDialog implements WizardContext {
    private final Project project;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JavaHomePage javaHomePage;
    private final ModulesPage modulesPage;
    private final BundleOptionsPage optionsPage;
    private final BundleProgressPage progressPage;
    private final BundleCreatedPage createdPage;
    private final List<WizardPage> pages;
    /**
     * The page last passed to showPage; the Next and Back handlers branch on it.
     */
    private WizardPage currentPage;
    /**
     * Set when Next leaves the Java home page; read by getJdkSourceConfig and, when a run starts,
     * by Environment.
     */
    private File javaHome;
    private boolean jdkSelected;
    private boolean jmods;
    /**
     * Empty until a run creates a file; then it holds that file's path for the final page.
     */
    private String bundleFilePath = "";
    /**
     * Non-null only from startBundler until bundlerStopped runs on the event thread; cancel uses
     * it to tell a running build from an idle dialog.
     */
    private JreBundler bundler;
    /**
     * Set by cancel during a run so that bundlerStopped disposes the dialog instead of returning
     * to the options page when no file was made.
     */
    private boolean closeWhenStopped;

    public JreBundleWizard(Window owner, Project project) {
        super(owner, "Create a JRE Bundle", ModalityType.APPLICATION_MODAL);
        this.project = project;
        javaHomePage = new JavaHomePage(this);
        modulesPage = new ModulesPage(this);
        optionsPage = new BundleOptionsPage(this);
        progressPage = new BundleProgressPage(this);
        createdPage = new BundleCreatedPage(this);
        pages = Arrays.asList(javaHomePage, modulesPage, optionsPage, progressPage, createdPage);
        for (WizardPage page : pages) {
            cardPanel.add(page, page.getName());
        }
        // A new bundle starts with the modules of a typical JRE.
        modulesPage.selectJreOnly();
        setContentPane(cardPanel);
        // Closing goes through cancel, so a running bundler is stopped first rather than the
        // dialog disappearing under it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        pack();
        setSize(Math.max(getWidth(), 650), Math.max(getHeight(), 520));
        setLocationRelativeTo(owner);
        showPage(javaHomePage);
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public boolean isJdkSelected() {
        return jdkSelected;
    }

    @Override
    public boolean hasJmods() {
        return jmods;
    }

    @Override
    public JdkInfo getJdkSourceConfig() {
        // Copied to a local, so the returned config keeps the home chosen now even if javaHome
        // changes later.
        File home = javaHome;
        JdkInfo projectJdk = project.getConfig().getApplicationConfig().getJreBundlesDefaultConfig();
        // Everything but the local directory comes from the project's JRE bundle defaults.
        return new DelegatingJdkSourceConfig(projectJdk) {
            @NotNull
            @Override
            public File getLocalDirectory() {
                return home;
            }
        };
    }

    @Override
    public String getBundleFilePath() {
        return bundleFilePath;
    }

    @Override
    public boolean isFirstPage(WizardPage page) {
        return page == javaHomePage;
    }

    @Override
    public void showNextPage() {
        if (currentPage == javaHomePage) {
            // These are computed each time Next leaves this page, so going Back, picking another
            // home and pressing Next again recomputes all three.
            javaHome = new File(javaHomePage.getJavaHome());
            jdkSelected = new JdkVersionInfo(JdkHomeKt.versionOfJreBundle(javaHome)).isJava9OrLater();
            jmods = !JdkHomeKt.jdkModules(javaHome).isEmpty();
            showPage(modulesPage);
        } else if (currentPage == modulesPage) {
            showPage(optionsPage);
        } else if (currentPage == optionsPage) {
            // The options page has no next page; Next there starts the build instead.
            startBundler();
        }
    }

    @Override
    public void showPreviousPage() {
        // Back does nothing on the first page and on the progress and created pages.
        if (currentPage == modulesPage) {
            showPage(javaHomePage);
        } else if (currentPage == optionsPage) {
            showPage(modulesPage);
        }
    }

    @Override
    public void cancel() {
        // During a run the dialog stays open until the bundler stops; bundlerStopped then closes
        // it unless a file was created.
        if (bundler != null) {
            closeWhenStopped = true;
            bundler.cancel();
        } else {
            dispose();
        }
    }

    private void showPage(WizardPage page) {
        currentPage = page;
        cardLayout.show(cardPanel, page.getName());
        page.onPageShow();
    }

    private void startBundler() {
        progressPage.startPreparing();
        showPage(progressPage);
        // Environment copies the page values here, on the event thread, before the worker starts.
        Environment environment = new Environment();
        bundler = new JreBundler(environment);
        Thread thread = new Thread(() -> {
            bundler.run();
            // Handing the outcome back to the event thread keeps all page and field updates on
            // that thread.
            SwingUtilities.invokeLater(() -> bundlerStopped(environment));
        }, "JRE bundle");
        // A daemon thread does not keep the JVM alive if the run hangs.
        thread.setDaemon(true);
        thread.start();
    }

    private void bundlerStopped(Environment environment) {
        // Cleared first, so a cancel from now on disposes the dialog directly.
        bundler = null;
        // A created file takes precedence over a pending close, so the result page still appears
        // after a late cancel.
        if (environment.createdFile != null) {
            bundleFilePath = environment.createdFile.getPath();
            showPage(createdPage);
        } else if (closeWhenStopped) {
            dispose();
        } else {
            // A cancelled run leaves failure null because errorOccurred skips cancellation, so it
            // returns to the options page without a dialog.
            if (environment.failure != null) {
                DialogUtil.showMessage(this, "JRE bundle not created", environment.failure, JOptionPane.ERROR_MESSAGE);
            }
            showPage(optionsPage);
        }
    }

    /**
     * The values of the pages when Next was pressed on the options page, and the outcome of the
     * run. The callbacks come from the bundler's thread.
     */
    private class Environment implements BundleEnvironment {
        /**
         * These initialisers run when startBundler creates the object, so later edits on the pages
         * do not affect this run.
         */
        private final File home = javaHome;
        private final JdkInfo jdkInfo = getJdkSourceConfig();
        private final List<ConfigBean> bundleEntries = modulesPage.getSelectedModules();
        private final boolean packed = optionsPage.isPackJars();
        private final String bundleVersion = optionsPage.getJavaVersion();
        private final String bundleId = optionsPage.getBundleId();
        private final String outputDirectory = optionsPage.getOutputDirectory();
        /**
         * Volatile because the bundler thread writes these and bundlerStopped reads them on the
         * event thread.
         */
        private volatile File createdFile;
        private volatile String failure;

        @NotNull
        @Override
        public ProgressReporter getProgressReporter() {
            return progressPage.getProgressReporter();
        }

        @NotNull
        @Override
        public JdkInfo getJdkInfo() {
            return jdkInfo;
        }

        @NotNull
        @Override
        public List<ConfigBean> getBundleEntries() {
            return bundleEntries;
        }

        @Override
        public boolean isPacked() {
            return packed;
        }

        @Nullable
        @Override
        public String getBundleVersion() {
            return bundleVersion;
        }

        @Nullable
        @Override
        public String getBundleId() {
            return bundleId;
        }

        @Nullable
        @Override
        public File getOutputDirectory() {
            // A null directory from the options page stays null rather than becoming a File.
            return outputDirectory == null ? null : new File(outputDirectory);
        }

        @NotNull
        @Override
        public String getJdkPlatform() {
            return JdkHomeKt.platformOfJdk(home);
        }

        @NotNull
        @Override
        public String getHostPlatform() {
            return JdkHomeKt.hostPlatform();
        }

        @Override
        public boolean canWrite(@NotNull File bundleFile) {
            // A one-element array lets the lambda pass the answer back out of invokeAndWait.
            boolean[] answer = new boolean[1];
            try {
                // Blocks the bundler thread until the user answers on the event thread.
                SwingUtilities.invokeAndWait(() -> answer[0] = DialogUtil.showOptionDialog(JreBundleWizard.this, "Bundle file exists",
                        "The file " + bundleFile.getPath() + " already exists. Do you want to overwrite it?",
                        DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean());
            } catch (InterruptedException | InvocationTargetException e) {
                // If waiting is interrupted or the dialog throws, the existing file is not
                // overwritten.
                return false;
            }
            return answer[0];
        }

        @Override
        public void bundleCreated(@NotNull File bundleFile) {
            createdFile = bundleFile;
        }

        @Override
        public void writeFailed(@NotNull Throwable e, @NotNull File bundleFile) {
            failure = "There was an error when writing the JRE bundle to " + bundleFile.getPath() + "\n\nThe error message was: " + e.getMessage();
        }

        @Override
        public void fatalError(@NotNull String message) {
            failure = message;
        }

        @Override
        public void errorOccurred(@NotNull Throwable e) {
            // Cancellation and interruption leave failure unset, so a user cancel shows no error
            // dialog.
            if (!(e instanceof UserCanceledException) && !(e instanceof InterruptedException)) {
                failure = "There was an error when creating the JRE bundle.\n\nThe error message was: " + e.getMessage();
            }
        }
    }
}

package com.install4j.gui.wizard;

import com.install4j.gui.Project;
import com.install4j.jdk.JdkInfo;

/**
 * What the pages of the JRE bundle wizard share: the project, the choices made so far, the result
 * and the navigation between the pages.
 */
public interface WizardContext {

    Project getProject();

    /**
     * Whether the chosen Java home is a Java 9 or later JDK, whose modules can be chosen.
     */
    boolean isJdkSelected();

    /**
     * Whether the chosen JDK has a jmods directory, so that jlink can link the chosen modules.
     */
    boolean hasJmods();

    /**
     * The chosen Java home, with the provider and release of the project's default JDK for the
     * JDK tools it lacks.
     */
    JdkInfo getJdkSourceConfig();

    /**
     * The path of the bundle file once it has been created.
     */
    String getBundleFilePath();

    boolean isFirstPage(WizardPage page);

    void showNextPage();

    void showPreviousPage();

    /**
     * Stops a running bundle creation, or closes the wizard.
     */
    void cancel();
}

/*
 * Registers the formComponents element of the project file as an installer section titled "Form
 * components"; its summary ignores the GUI context and prints the inherited entry count.
 */
package com.install4j.config;

import com.install4j.gui.GuiContext;
import com.install4j.gui.SummaryContext;

import java.io.PrintWriter;

/**
 * The form components configured for the installer screens.
 */
public class FormSettings extends InstallerSection {
    public FormSettings(ProjectConfig project) {
        super(project, "formComponents", "Form components");
    }

    public void printSummary(PrintWriter out, SummaryContext context, GuiContext guiContext) {
        printSummary(out, context);
    }
}

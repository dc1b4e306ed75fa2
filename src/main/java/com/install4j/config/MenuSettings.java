/*
 * A project section for menu entries whose summary takes the same three arguments as the other
 * sections but prints without the GUI context.
 */
package com.install4j.config;

import com.install4j.gui.GuiContext;
import com.install4j.gui.SummaryContext;

import java.io.PrintWriter;

/**
 * The program group and menu entries the installer creates.
 */
public class MenuSettings extends InstallerSection {
    public MenuSettings(ProjectConfig project) {
        super(project, "menus", "Menu entries");
    }

    /**
     * Matches the call in ProjectConfig.writeAll; guiContext is ignored.
     */
    public void printSummary(PrintWriter out, SummaryContext context, GuiContext guiContext) {
        printSummary(out, context);
    }
}

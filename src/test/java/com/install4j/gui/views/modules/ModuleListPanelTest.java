/*
 * Builds a ModuleListPanel on the event thread and adds one entry whose name lists several modules
 * with commas. It then edits the first entry to a comma list and records the entry names after
 * each step. The names are collected inside invokeAndWait and asserted afterwards on the test
 * thread. The entries and the JDK source provider both use the same new ProjectConfig.
 */
package com.install4j.gui.views.modules;

import com.install4j.config.ProjectConfig;
import com.install4j.config.options.ModuleSettings.ModuleEntry;
import com.install4j.gui.views.jdk.JdkSourceConfigProvider;
import com.install4j.jdk.JdkInfo;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A module name typed with commas, when added or edited, becomes one entry per module, in place
 * and without duplicates.
 */
class ModuleListPanelTest {
    /**
     * Shared by module() and Provider, which is an inner class for this reason.
     */
    private final ProjectConfig project = new ProjectConfig();

    @Test
    void commaSeparatedNamesBecomeOneEntryEach() throws Exception {
        List<List<String>> lists = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // The field decorator hands the text field back unchanged.
            ModuleListPanel panel = new ModuleListPanel(new JPanel(), (textField, fileMode) -> textField, new Provider());
            // The empty name and the repeated jdk.jfr are dropped, which leaves two entries.
            panel.addEntry(module("jdk.jfr,jdk.net,,jdk.jfr"));
            lists.add(names(panel));

            // editing the first entry: its first name duplicates jdk.net, so it goes; jdk.zipfs takes its place
            ModuleEntry edited = (ModuleEntry) panel.getEntries().get(0);
            edited.setName("jdk.net,jdk.zipfs");
            // Calling onEntryChanged makes the panel split the edited name.
            panel.onEntryChanged(edited);
            lists.add(names(panel));
        });
        assertEquals(List.of("jdk.jfr", "jdk.net"), lists.get(0));
        assertEquals(List.of("jdk.zipfs", "jdk.net"), lists.get(1));
    }

    private ModuleEntry module(String name) {
        ModuleEntry entry = new ModuleEntry(project);
        entry.setName(name);
        return entry;
    }

    /**
     * Reads the names in the panel's entry order, so the assertions also check positions.
     */
    private static List<String> names(ModuleListPanel panel) {
        List<String> names = new ArrayList<>();
        for (ConfigBean entry : panel.getEntries()) {
            names.add(((ModuleEntry) entry).getName(false));
        }
        return names;
    }

    /**
     * The JDK source is the project's default JRE bundle configuration.
     */
    private class Provider implements JdkSourceConfigProvider {
        @NotNull
        @Override
        public JdkInfo getJdkSourceConfig() {
            return project.getApplicationConfig().getJreBundlesDefaultConfig();
        }

        @Override
        public ConfigRoot getBaseConfig() {
            return project;
        }
    }
}

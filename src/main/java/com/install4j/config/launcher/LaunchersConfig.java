/*
 * Holds a project's launchers in a list and persists them as "launcher" children of one
 * "launchers" element. readXml rebuilds the list from those children, replacing rather than
 * merging.
 */
package com.install4j.config.launcher;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The launchers of a project, stored as one "launchers" element.
 */
public class LaunchersConfig extends ConfigBean {
    private static final String ELEMENT = "launchers";
    private final List<LauncherConfig> items = new ArrayList<>();

    public LaunchersConfig(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The live list of launchers in project order.
     */
    public List<LauncherConfig> getItems() {
        return items;
    }

    /**
     * The launcher with the given ID, null if there is none.
     */
    public LauncherConfig findLauncher(String id) {
        // A linear scan in list order: with duplicate IDs the first match wins, and an ID matching
        // none gives null.
        for (LauncherConfig launcher : items) {
            if (launcher.getId().equals(id)) {
                return launcher;
            }
        }
        return null;
    }

    @Override
    public void writeXml(Element element) {
        Element launchersElement = new Element(ELEMENT);
        for (LauncherConfig launcher : items) {
            launcher.writeXml(launchersElement);
        }
        addChildIfNotEmpty(launchersElement, element);
    }

    @Override
    public void readXml(Element element) {
        // Clearing first means an element without a launchers child leaves the list empty rather
        // than keeping stale launchers.
        items.clear();
        Element launchersElement = element.getChild(ELEMENT);
        if (launchersElement != null) {
            for (Element launcherElement : launchersElement.getChildren(LauncherConfig.ELEMENT)) {
                LauncherConfig launcher = new LauncherConfig(getProjectContext());
                // Each launcher is handed its own element, since LauncherConfig.readXml reads from
                // the launcher element rather than its parent.
                launcher.readXml(launcherElement);
                items.add(launcher);
            }
        }
    }

}

/*
 * Shows one check box per language that InstallerLanguages lists, in four equal columns, and maps
 * the project's additional language IDs onto them. load checks the boxes for listed IDs and
 * remembers the IDs that have no box; save rewrites the list from the checked boxes followed by
 * those remembered IDs, so they survive a load and save.
 */
package com.install4j.gui.views.settings.languages;

import com.melmedor.util.InstallerLanguages;
import com.install4j.gui.views.SettingsStepView;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Check boxes for the additional languages of the installer, one per language. IDs this program
 * does not list are kept as they are.
 */
public class LanguageList extends JScrollPane {
    private final SettingsStepView step;
    /**
     * Insertion order keeps the boxes and the saved IDs in the order InstallerLanguages returns
     * them.
     */
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
    private final List<String> unlistedIds = new ArrayList<>();

    public LanguageList(SettingsStepView step) {
        this.step = step;
        JPanel panel = new JPanel(new MigLayout("wrap 4, insets 4", "[sg, fill][sg, fill][sg, fill][sg, fill]"));
        for (InstallerLanguages.Entry language : InstallerLanguages.getInstance().getLanguages()) {
            JCheckBox checkBox = new JCheckBox(language.getName());
            checkBox.setToolTipText(language.getId());
            // Only user clicks fire this; setSelected during load sends no action event, so
            // loading does not mark the step modified.
            checkBox.addActionListener(e -> step.modified());
            checkBoxes.put(language.getId(), checkBox);
            panel.add(checkBox);
        }
        setViewportView(panel);
        getVerticalScrollBar().setUnitIncrement(16);
    }

    /**
     * Checks the additional languages of the project; resetScreen also scrolls back to the top.
     */
    public void load(boolean resetScreen) {
        List<String> ids = step.getValueEditor().getAdditionalLanguageIds();
        // Rebuilt on each load so IDs from an earlier load are not saved again.
        unlistedIds.clear();
        for (String id : ids) {
            if (!checkBoxes.containsKey(id)) {
                unlistedIds.add(id);
            }
        }
        for (Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setSelected(ids.contains(entry.getKey()));
        }
        if (resetScreen) {
            getViewport().setViewPosition(new Point(0, 0));
        }
    }

    public void save() {
        List<String> ids = step.getValueEditor().getAdditionalLanguageIds();
        ids.clear();
        for (Map.Entry<String, JCheckBox> entry : checkBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                ids.add(entry.getKey());
            }
        }
        // IDs without a box are appended after the checked ones, e.g. a list [x, de] where only de
        // has a box is saved as [de, x].
        ids.addAll(unlistedIds);
    }

    /**
     * True if no additional language is chosen.
     */
    public boolean isEmpty() {
        return unlistedIds.isEmpty() && checkBoxes.values().stream().noneMatch(JCheckBox::isSelected);
    }
}

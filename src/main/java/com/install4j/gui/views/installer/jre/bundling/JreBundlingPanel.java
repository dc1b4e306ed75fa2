/*
 * Shows one radio button per SelectedValue in a ButtonGroup, so at most one is selected. Every
 * click reports a change to the page. load labels the default button with the page's current Java
 * version settings for the selector's keys and selects the step's current value. save writes the
 * selected value back to the step.
 */
package com.install4j.gui.views.installer.jre.bundling;

import com.welneria.common.selection.model.SelectedValue;
import com.welneria.common.selection.model.Step;
import com.welneria.common.selection.model.ValueSelector;
import com.welneria.common.selection.ui.ValueControl;
import com.welneria.internal.gui.ComponentLayout;
import com.welneria.internal.gui.TextLabel;
import com.install4j.config.InstallerSettings;
import com.install4j.config.jre.JavaVersionKey;
import com.install4j.gui.views.SettingsStepView;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Chooses whether bundled JREs follow the Java version requirements of the page (the default) or
 * the settings each media file makes in the media wizard (custom). The default choice shows the
 * versions currently entered.
 */
public class JreBundlingPanel extends ValueControl<JavaVersionKey> {
    private final Step step;
    private final ValueSelector<JavaVersionKey> selector;
    private final SettingsStepView page;
    /**
     * Holds one button per SelectedValue, and load and save look buttons up here.
     */
    private final Map<SelectedValue, JRadioButton> buttons = new EnumMap<>(SelectedValue.class);

    public JreBundlingPanel(Step step, ValueSelector<JavaVersionKey> selector, SettingsStepView page, String helpHtml) {
        this.step = step;
        this.selector = selector;
        this.page = page;
        // One growing column; wrap puts each added component on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // Only the border of a titled panel is used, giving this panel the same framed look.
        setBorder(ComponentLayout.createTitledPanel("JRE Bundling").getBorder());
        add(new TextLabel("Java version requirements of bundled JREs:"), "growx, wmin 100");
        ButtonGroup group = new ButtonGroup();
        for (SelectedValue value : SelectedValue.values()) {
            // Buttons other than CUSTOM start without text; load later sets the text of the
            // DEFAULT one.
            JRadioButton button = new JRadioButton(value == SelectedValue.CUSTOM ? "Set for each media file in the media wizard" : "");
            button.addActionListener(e -> page.modified());
            group.add(button);
            buttons.put(value, button);
            add(button, "gapleft 20");
        }
        add(new TextLabel(helpHtml), "growx, wmin 100, gaptop para");
    }

    @Override
    public void load() {
        InstallerSettings settings = page.getValueEditor();
        StringBuilder versions = new StringBuilder();
        for (JavaVersionKey key : selector.getValueSet().getKeys()) {
            // Any key other than MIN_VERSION is read as the maximum version, and surrounding
            // blanks are trimmed.
            String version = (key == JavaVersionKey.MIN_VERSION ? settings.getJavaMinVersion(false) : settings.getJavaMaxVersion(false)).trim();
            // For example, keys MIN_VERSION and MAX_VERSION with minimum "11" and an empty maximum
            // give "minimum 11, maximum none".
            versions.append(versions.length() > 0 ? ", " : "").append(key == JavaVersionKey.MIN_VERSION ? "minimum " : "maximum ").append(version.isEmpty() ? "none" : version);
        }
        buttons.get(SelectedValue.DEFAULT).setText("Same as above (" + versions + ")");
        // The step's current choice is cast to SelectedValue to find its button.
        buttons.get((SelectedValue) step.getSelectedEnum()).setSelected(true);
    }

    @Override
    public void save() {
        // If no button is selected, the step keeps its previous value.
        for (Map.Entry<SelectedValue, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                step.setSelectedEnum(entry.getKey());
            }
        }
    }
}

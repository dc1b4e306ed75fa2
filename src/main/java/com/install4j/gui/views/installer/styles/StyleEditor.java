/*
 * Shows the project's styles in a single-selection list whose model is refilled from the settings'
 * style list by reloadStyles, at construction and after a reset. The renderer compares each
 * style's ID with the current default style ID every time it paints, so changing the default only
 * needs a repaint. Both toolbar actions call back into this editor. Changing the default and
 * resetting the styles mark the project modified.
 */
package com.install4j.gui.views.installer.styles;

import com.install4j.config.Project;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.StyleConfig;
import com.install4j.gui.views.installer.style.StandaloneStyleView;
import com.install4j.gui.views.installer.style.defaults.SetAsDefaultAction;
import com.install4j.gui.views.installer.styles.actions.ResetStylesAction;
import com.install4j.runtime.beans.styles.FormStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * Lists the styles of a project, with the default style in bold, and offers to make the selected
 * style the default or to reset the styles.
 */
public class StyleEditor extends JPanel implements StandaloneStyleView {
    private final Project project;
    private final ConfigSettings settings;
    private final DefaultListModel<StyleConfig> listModel = new DefaultListModel<>();
    private final JList<StyleConfig> styleList = new JList<>(listModel);

    public StyleEditor(Project project) {
        super(new BorderLayout());
        this.project = project;
        settings = ConfigSettings.of(project);
        // With single selection, setSelectedAsDefault acts on at most one style.
        styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass sets text, colors and focus state; only the font weight is
                // changed afterwards.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                boolean isDefault = ((StyleConfig) value).getId().equals(settings.getDefaultStyleId());
                setFont(getFont().deriveFont(isDefault ? Font.BOLD : Font.PLAIN));
                return this;
            }
        });
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Buttons of their own, so that the actions' names are shown beside their icons.
        toolBar.add(new JButton(new SetAsDefaultAction(this)));
        toolBar.add(new JButton(new ResetStylesAction(this)));
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(styleList), BorderLayout.CENTER);
        // Fills the list once the toolbar and list are in place.
        reloadStyles();
    }

    @Override
    public void setSelectedAsDefault() {
        StyleConfig selected = styleList.getSelectedValue();
        if (selected != null) {
            // The list model is unchanged, so only a repaint is needed to move the bold font to
            // the new default.
            settings.setDefaultStyleId(selected.getId());
            project.setModified(true);
            styleList.repaint();
        }
    }

    /**
     * Gives the same result as setSelectedAsDefault under the name the styles SetAsDefaultAction
     * calls.
     */
    public void setAsDefault() {
        setSelectedAsDefault();
    }

    /**
     * After confirmation, replaces all styles of the project by one new form style, which becomes
     * the default.
     */
    public void resetToDefaults() {
        // Cancelling or closing the dialog leaves the styles as they are.
        if (JOptionPane.showConfirmDialog(this, "Replace all styles of this project by the default style?", "Reset Styles",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        StyleConfig defaultStyle = new StyleConfig(project, new FormStyle());
        defaultStyle.setFixedName("Default style");
        // The list is cleared before the new style is added, and the default ID is then pointed at
        // it, so afterwards the default ID names the only style.
        settings.getStyles().clear();
        settings.getStyles().add(defaultStyle);
        settings.setDefaultStyleId(defaultStyle.getId());
        project.setModified(true);
        // The list model does not follow the settings by itself, so it is refilled to show the
        // single new style.
        reloadStyles();
    }

    private void reloadStyles() {
        // Cleared first so that a reload does not list styles twice.
        listModel.clear();
        for (StyleConfig style : settings.getStyles()) {
            listModel.addElement(style);
        }
    }
}

/*
 * Builds a modal preview dialog for a form. The outer panel gets the background of the project's
 * default style and, when the container bean is a form screen, a bold title. The enabled configs
 * are stacked top to bottom below it. createBox and createComponent call each other to handle
 * nesting: createBox lays out children along one axis with struts between them, and
 * createComponent turns a form component config into its own component or a layout group into a
 * nested box with its spacing, background, insets and border.
 */
package com.install4j.gui.views.installer.formcomponents.preview;

import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.FormContainerConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.config.beans.StyleConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.installer.formcomponents.FormContainer;
import com.install4j.runtime.beans.formcomponents.BorderSides;
import com.install4j.runtime.beans.groups.HorizontalFormComponentGroup;
import com.install4j.runtime.beans.groups.LayoutManagerGroup;
import com.install4j.runtime.beans.screens.FormScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Shows a form as it will look: the enabled form components from top to bottom, layout groups
 * with their spacing, insets, colors and borders, on the background of the project's default
 * style.
 */
public class FormPreview {
    /**
     * Only static methods are offered, so no instances are made.
     */
    private FormPreview() {
    }

    /**
     * Blocks until the preview window is closed.
     */
    public static void showPreview(List<BeanConfig> configs, FormContainerConfig containerConfig, ConfigSettings configSettings,
                                   FormContainer container, Project project) {
        JPanel formPanel = new JPanel(new BorderLayout());
        // A 12-pixel margin on every side of the form.
        formPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Color background = getStyleBackground(configSettings);
        // Without a style color the panel keeps the look-and-feel background.
        if (background != null) {
            formPanel.setBackground(background);
        }
        // The title is taken from the container's bean, and only form screens supply one.
        Object containerBean = ((BeanConfig<?>) containerConfig).getOrInstantiateBean();
        if (containerBean instanceof FormScreen) {
            JLabel titleLabel = new JLabel(((FormScreen) containerBean).getTitle());
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
            formPanel.add(titleLabel, BorderLayout.NORTH);
        }
        // Top-level components are 6 pixels apart.
        JPanel componentPanel = createBox(configs, BoxLayout.Y_AXIS, 6);
        // Transparent, so the style background painted by the form panel shows through.
        componentPanel.setOpaque(false);
        // In the north of a filler panel, the components keep their preferred heights.
        JPanel fillerPanel = new JPanel(new BorderLayout());
        fillerPanel.setOpaque(false);
        fillerPanel.add(componentPanel, BorderLayout.NORTH);
        formPanel.add(fillerPanel, BorderLayout.CENTER);

        // The dialog is owned by the window that holds the installer editor, and its title uses
        // the container config's string form.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(container.getInstallerEditor()),
                "Preview: " + containerConfig, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.getContentPane().add(new JScrollPane(formPanel));
        dialog.setSize(600, 450);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    /**
     * The background of the default style, or null if there is none or it sets no color.
     */
    private static Color getStyleBackground(ConfigSettings configSettings) {
        // The first style whose ID equals the default style ID wins; with no styles or no match
        // the result is null.
        for (StyleConfig style : configSettings.getStyles()) {
            if (style.getId().equals(configSettings.getDefaultStyleId())) {
                return style.getOrInstantiateBean().getBackgroundColor();
            }
        }
        return null;
    }

    /**
     * Struts are only added before a component that is actually shown. Disabled configs and
     * configs that createComponent maps to null add nothing. For example, with three configs where
     * the middle one is disabled, the box holds component, strut, component.
     */
    private static JPanel createBox(List<BeanConfig> configs, int axis, int spacing) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, axis));
        boolean first = true;
        for (BeanConfig config : configs) {
            if (!config.isEnabled()) {
                continue;
            }
            JComponent component = createComponent(config);
            if (component == null) {
                continue;
            }
            if (!first) {
                panel.add(axis == BoxLayout.Y_AXIS ? Box.createVerticalStrut(spacing) : Box.createHorizontalStrut(spacing));
            }
            // BoxLayout lines up children by their alignment values. Setting both X and Y to
            // left/top covers vertical and horizontal boxes alike.
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
            component.setAlignmentY(Component.TOP_ALIGNMENT);
            panel.add(component);
            first = false;
        }
        return panel;
    }

    /**
     * Returns null for configs that are neither form components nor layout groups, and createBox
     * then skips them.
     */
    private static JComponent createComponent(BeanConfig<?> config) {
        if (config instanceof FormComponentConfig) {
            return ((FormComponentConfig) config).getFormComponent().createComponent();
        } else if (config instanceof GroupConfig && config.getOrInstantiateBean() instanceof LayoutManagerGroup) {
            LayoutManagerGroup group = (LayoutManagerGroup) config.getOrInstantiateBean();
            // Only horizontal groups lay out side by side; every other layout group stacks
            // vertically.
            int axis = group instanceof HorizontalFormComponentGroup ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS;
            // Recurses with the group's own children, using its cell spacing as the strut size.
            JPanel panel = createBox(((GroupConfig) config).getBeanConfigs(), axis, group.getCellSpacing());
            // Opaque only when the group has its own color; otherwise the enclosing background
            // shows through.
            panel.setOpaque(group.getBackgroundColor() != null);
            if (group.getBackgroundColor() != null) {
                panel.setBackground(group.getBackgroundColor());
            }
            Insets insets = group.getInsets();
            Border border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
            BorderSides sides = group.getBorderSides();
            // The line border goes outside and the insets inside, so the insets lie between the
            // line and the contents.
            if (sides != null && sides.getBorderFlags() != 0) {
                border = BorderFactory.createCompoundBorder(createLineBorder(group, sides), border);
            }
            panel.setBorder(border);
            return panel;
        }
        return null;
    }

    /**
     * A titled border when all four sides are set and a title is given, otherwise lines on the
     * selected sides only.
     */
    private static Border createLineBorder(LayoutManagerGroup group, BorderSides sides) {
        // Falls back to the look-and-feel separator color when the group sets no border color.
        Color color = group.getBorderColor() != null ? group.getBorderColor() : UIManager.getColor("Separator.foreground");
        int width = group.getBorderWidth();
        int flags = sides.getBorderFlags();
        if (flags == 0x0f && !group.getBorderTitle().isEmpty()) {
            return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color, width), group.getBorderTitle());
        }
        // Each selected side gets the full width and the others get 0. For example, TOP and BOTTOM
        // with width 2 give 2, 0, 2, 0.
        return BorderFactory.createMatteBorder(
                (flags & BorderSides.TOP) != 0 ? width : 0,
                (flags & BorderSides.LEFT) != 0 ? width : 0,
                (flags & BorderSides.BOTTOM) != 0 ? width : 0,
                (flags & BorderSides.RIGHT) != 0 ? width : 0,
                color);
    }
}

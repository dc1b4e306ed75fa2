/*
 * Panel that summarizes how many form components a container config holds and offers buttons to
 * configure or preview them. setConfig installs the config, resets every cached editor dialog and
 * refreshes the summary. Editing opens the project's FormEditorDialog, created on first use and
 * kept in the subclass's map. Cancelling restores copies taken before the dialog opened, while a
 * confirmed change replaces the component list and marks the installer editor modified. After
 * editing or previewing, the tree is reloaded, its selected row restored and the summary
 * recounted.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.welneria.internal.gui.BasePanel;
import com.welneria.internal.gui.ToolButton;
import com.install4j.DialogUtil;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.FormContainerConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.common.editing.tree.clipboard.ClipboardEntry;
import com.install4j.gui.views.installer.editor.ConfigTree;
import com.install4j.gui.views.installer.configtree.InstallerEditor;
import com.install4j.gui.views.installer.formcomponents.preview.FormPreview;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * getComponentName is called from this constructor through createButtons, before subclass fields
 * are initialized, so an override must not depend on its own instance fields.
 */
public abstract class FormComponentsCustomizerPanel extends BasePanel {

    public static final Icon EDIT_ICON = DialogUtil.loadIcon("form_edit_16.png");
    public static final Icon PREVIEW_ICON = DialogUtil.loadIcon("form_preview_16.png");

    public static final String PANEL_NAME = "formComponentsCustomizerPanel";

    private FormContainer container;
    private FormContainerConfig containerConfig;
    private ConfigSettings configSettings;

    private StyledLabel summaryLabel;
    private JButton editButton;
    private JButton previewButton;

    public abstract String getTitle();

    protected abstract String getComponentName();

    protected abstract boolean isPreviewable();

    protected abstract WeakHashMap<Project, FormEditorDialog> getComponentMap();

    public FormComponentsCustomizerPanel(FormContainer container) {
        this.container = container;

        // The label and buttons must exist before layoutPanel adds them and addListeners attaches
        // to them.
        createButtons();
        layoutPanel();

        addListeners();

        setName(PANEL_NAME);
    }

    public void setConfig(FormContainerConfig containerConfig, ConfigSettings configSettings) {
        this.containerConfig = containerConfig;
        this.configSettings = configSettings;
        // Each cached dialog is reset when the config changes; null values in the map are skipped.
        for (final FormEditorDialog w : getComponentMap().values()) {
            if (w != null) {
                w.reset();
            }
        }
        updateSummary();
    }

    public FormContainerConfig getContainerConfig() {
        return containerConfig;
    }

    public void editComponents(List<ClipboardEntry> clipboard) {
        openEditor(clipboard);
    }

    private void createButtons() {
        summaryLabel = new StyledLabel();
        editButton = new ToolButton("Configure Form Components", "Configure", EDIT_ICON, summaryLabel);
        previewButton = new ToolButton("Preview " + getComponentName(), "Preview", PREVIEW_ICON, summaryLabel);
    }

    private void layoutPanel() {
        // The summary column grows with the panel while the two buttons keep their preferred
        // widths.
        setLayout(new MigLayout("insets unrel", "[grow][][]"));
        // A 4-pixel empty strip below the scroll pane border separates the panel from what
        // follows.
        setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(0, 0, 4, 0), UIManager.getBorder("ScrollPane.border")));
        add(summaryLabel, "growx");
        add(editButton);
        add(previewButton);

        setOpaque(false);
    }

    private void updateSummary() {
        if (containerConfig != null) {
            final List<BeanConfig> beanConfigs = containerConfig.getFormComponentConfigs();
            int count = countComponents(beanConfigs);

            final StringBuilder buf = new StringBuilder();
            buf.append("Contains ");
            if (count > 0) {
                // The count is wrapped in StyledLabelBuilder markup ending in ":b", so for 3
                // components the label reads "Contains 3 form components" with the count part
                // bold. A count of exactly 1 drops the plural s.
                buf.append("{");
                buf.append(count);
                buf.append(" form component");
                buf.append(count != 1 ? "s" : "");
                buf.append(":b}");
            } else {
                buf.append("no form components");
            }
            StyledLabelBuilder.setStyledText(summaryLabel, buf.toString());
        }
    }

    private int countComponents(List<BeanConfig> componentsConfigs) {
        // Groups count themselves and, recursively, their children: a list of two entries, one a
        // group of three, gives 2 + 3 = 5.
        int count = componentsConfigs.size();
        for (BeanConfig bean : componentsConfigs) {
            if (bean instanceof GroupConfig) {
                count += countComponents(((GroupConfig) bean).getBeanConfigs());
            }
        }

        return count;
    }

    private void addListeners() {
        editButton.addActionListener(e -> openEditor(null));

        previewButton.addActionListener(e -> openPreview());

    }

    private void openEditor(List<ClipboardEntry> clipboard) {
        InstallerEditor installerEditor = getInstallerEditor();
        installerEditor.stopEditing();
        Project project = installerEditor.getProject();

        final FormEditorDialog w = getComponentMap().computeIfAbsent(project, p -> new FormEditorDialog(p, container));
        // Copies are taken before the dialog can change the configs, so a cancel can put back the
        // previous list.
        List<BeanConfig> oldConfigs = copyComponents();
        ConfigSettings configSettings = container.getInstallerEditor().getConfig().getConfigSettings();
        w.setConfig(containerConfig, configSettings, clipboard);
        // isCancelled and isModified are read as soon as setVisible returns, so this relies on the
        // dialog having been closed by then.
        w.setVisible(true);
        if (w.isCancelled()) {
            containerConfig.setFormComponentConfigs(oldConfigs);
        } else {
            if (w.isModified()) {
                final List<BeanConfig> newConfigs = w.getBeanConfigs();
                containerConfig.setFormComponentConfigs(newConfigs);
                installerEditor.modified();
            }
        }
        // Runs after a cancel as well, so the tree and summary reflect whichever list is now in
        // place.
        refreshEditor(installerEditor);
    }

    private void refreshEditor(InstallerEditor installerEditor) {
        ConfigTree tree = installerEditor.getTree();
        // Selection is restored by row index, so after a reload the same position is selected
        // rather than necessarily the same node.
        int selectedRow = tree.getSelectedRow();
        installerEditor.reloadTree();
        installerEditor.updateView();
        tree.setSelectedRow(selectedRow);
        updateSummary();
    }

    private InstallerEditor getInstallerEditor() {
        return container.getInstallerEditor();
    }

    private List<BeanConfig> copyComponents() {
        List<BeanConfig> res = new ArrayList<>();
        for (BeanConfig config : containerConfig.getFormComponentConfigs()) {
            res.add(config.copy());
        }
        return res;
    }

    private void openPreview() {
        InstallerEditor installerEditor = container.getInstallerEditor();
        installerEditor.commitChanges();
        // The form editor of the project hands the previewed components its form environment.
        getComponentMap().computeIfAbsent(installerEditor.getProject(), p -> new FormEditorDialog(p, container)).setConfig(containerConfig, configSettings, null);
        FormPreview.showPreview(containerConfig.getFormComponentConfigs(), containerConfig, configSettings, container, getInstallerEditor().getProject());
        refreshEditor(installerEditor);
    }
}

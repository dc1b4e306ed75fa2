/*
 * Edits the form components of one container in a modal window, with a tree of component and group
 * configs beside the property sheet of the selected one. setConfig copies the container's
 * top-level list, appends clipboard copies and rebuilds the tree. Adding, removing and editing
 * properties change that list or the configs in it, and each change sets modified. Every
 * structural change rebuilds the whole tree model from beanConfigs. The dialog itself serves as
 * FormEditor and FormConfig for the parametrization rows of its property sheet, and callers read
 * isCancelled, isModified and getBeanConfigs once the window is hidden.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.api.beans.VisualContainerBean;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.FormComponentGroupConfig;
import com.install4j.config.beans.FormContainerConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.common.editing.tree.clipboard.ClipboardEntry;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.beans.groups.VerticalFormComponentGroup;
import com.jidesoft.grid.Property;
import com.jidesoft.swing.StyledLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * The modal form editor window: the form components of one screen or style as a tree, with the
 * properties of the selected one. The configs are edited in place; the caller keeps copies to
 * restore when the window is cancelled.
 */
public class FormEditorDialog extends JDialog implements FormEditor, FormEditor.FormConfig {
    private final Project project;
    private final FormContainer container;
    private final BeanLabelBuilder labelBuilder = new BeanLabelBuilder(false, StyledLabel::new);
    /**
     * Starts with an empty placeholder model; reloadTree replaces the model instead of editing it.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final FormPropertyTable propertyTable = new FormPropertyTable();
    /**
     * Passed to each shown form component by addNodes and notified by the property sheet after
     * every edit.
     */
    private final FormEnvironmentImpl formEnvironment = new FormEnvironmentImpl(this);
    private FormContainerConfig containerConfig;
    /**
     * The edited top-level list, a copy of the container's list; groups inside it are the same
     * objects as in the container and are changed in place.
     */
    private List<BeanConfig> beanConfigs = new ArrayList<>();
    /**
     * Starts true, so a window closed by its frame instead of a button counts as cancelled.
     */
    private boolean cancelled = true;
    private boolean modified;

    public FormEditorDialog(Project project, FormContainer container) {
        super(SwingUtilities.getWindowAncestor(container.getInstallerEditor()), "Form Components", Dialog.ModalityType.APPLICATION_MODAL);
        this.project = project;
        this.container = container;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The default renderer sets colors and icon first; for config nodes only the text
                // is then replaced by the built label.
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                Object config = ((DefaultMutableTreeNode) value).getUserObject();
                if (config instanceof BeanConfig) {
                    setText(labelBuilder.getText((BeanConfig) config));
                }
                return this;
            }
        });
        // With nothing selected getSelectedConfig returns null, and that null is passed on to the
        // sheet.
        tree.addTreeSelectionListener(e -> propertyTable.setConfig(getSelectedConfig()));
        layoutWindow();
    }

    private void layoutWindow() {
        JButton addTextFieldButton = new JButton("Add Text Field");
        // New configs are created against the project config, so the project must not be null when
        // these buttons are used.
        addTextFieldButton.addActionListener(e -> addConfig(new FormComponentConfig(project.getConfig(), new TextfieldComponent())));
        JButton addGroupButton = new JButton("Add Vertical Group");
        addGroupButton.addActionListener(e -> addConfig(new FormComponentGroupConfig(project.getConfig(), new VerticalFormComponentGroup())));
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeSelectedConfig());
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(false));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(true));

        // Three columns hold the edit buttons, then push moves OK and Cancel to the right edge;
        // the ok and cancel tags let MigLayout order them for the platform.
        JPanel buttonPanel = new JPanel(new MigLayout("insets dialog", "[][][]push[][]"));
        buttonPanel.add(addTextFieldButton);
        buttonPanel.add(addGroupButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(okButton, "tag ok");
        buttonPanel.add(cancelButton, "tag cancel");

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(propertyTable));
        // The tree gets 40% of any extra width when the window is resized.
        splitPane.setResizeWeight(0.4);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setSize(800, 550);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Starts editing the given container. Configs on the clipboard are pasted at the end, which
     * counts as a change.
     */
    public void setConfig(FormContainerConfig containerConfig, ConfigSettings configSettings, List<ClipboardEntry> clipboard) {
        this.containerConfig = containerConfig;
        beanConfigs = new ArrayList<>(containerConfig.getFormComponentConfigs());
        // Both flags are reset because one dialog can be given several containers in turn.
        cancelled = true;
        modified = false;
        if (clipboard != null) {
            for (ClipboardEntry entry : clipboard) {
                // Each entry is appended after the existing components as a copy of its config,
                // and a single entry is enough to mark the form changed.
                beanConfigs.add(entry.getConfig().copy());
                modified = true;
            }
        }
        reloadTree();
    }

    /**
     * Forgets the container last edited, so a stale form is never shown.
     */
    public void reset() {
        containerConfig = null;
        beanConfigs = new ArrayList<>();
        // Also clears the sheet, so no rows of an old config stay editable.
        propertyTable.setConfig(null);
        reloadTree();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * True if components were added, removed or pasted, or a property was edited.
     */
    public boolean isModified() {
        return modified;
    }

    public List<BeanConfig> getBeanConfigs() {
        return beanConfigs;
    }

    @Override
    public FormNode getCurrentNode() {
        // A node is handed out only while something is selected; its design helper and root config
        // come from the dialog, not from the selected config.
        BeanConfig<?> selected = getSelectedConfig();
        if (selected == null) {
            return null;
        }
        return new FormNode() {
            @Override
            public NodeDescriptor getNodeDescriptor() {
                return container::getDesignHelper;
            }

            @SuppressWarnings("unchecked")
            @Override
            public BeanConfig<? extends VisualContainerBean> getVisualContainer() {
                // The unchecked cast relies on the container config being the config of a visual
                // container.
                return (BeanConfig<? extends VisualContainerBean>) getRootConfig();
            }
        };
    }

    @Override
    public void stopEditing() {
        propertyTable.stopEditing();
    }

    @Override
    public <T> List<T> getChildConfigs(BeanConfig<?> parent, Class<T> configClass) {
        // The root config yields the edited top-level list, a group yields its own list and
        // anything else an empty list; only direct children are checked, never their nested
        // children.
        List<BeanConfig> children = parent == getRootConfig() ? beanConfigs
                : parent instanceof GroupConfig ? ((GroupConfig) parent).getBeanConfigs() : new ArrayList<>();
        List<T> result = new ArrayList<>();
        for (BeanConfig child : children) {
            if (configClass.isInstance(child)) {
                result.add(configClass.cast(child));
            }
        }
        return result;
    }

    @Override
    public FormConfig getConfig() {
        return this;
    }

    @Override
    public BeanConfig<?> getRootConfig() {
        // Null before the first setConfig and after reset.
        return (BeanConfig<?>) containerConfig;
    }

    private void close(boolean cancel) {
        // A running cell edit is finished first, so a value typed into the sheet is stored before
        // the caller reads the configs.
        stopEditing();
        cancelled = cancel;
        setVisible(false);
    }

    private BeanConfig<?> getSelectedConfig() {
        TreePath path = tree.getSelectionPath();
        // Null when nothing is selected; every node's user object is a config, as addNodes builds
        // them.
        return path != null ? (BeanConfig<?>) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
    }

    /**
     * Adds into the selected group, or at the top level if no group is selected.
     */
    private void addConfig(BeanConfig<?> config) {
        BeanConfig<?> selected = getSelectedConfig();
        // A selected group takes the new config at its end; any other selection, or none, sends it
        // to the end of the top level.
        if (selected instanceof GroupConfig) {
            ((GroupConfig) selected).getBeanConfigs().add(config);
        } else {
            beanConfigs.add(config);
        }
        modified = true;
        reloadTree();
        // The new node can be found and selected because reloadTree expands every row.
        selectConfig(config);
    }

    private void removeSelectedConfig() {
        BeanConfig<?> selected = getSelectedConfig();
        // The top level is tried first, and the groups are searched only when the config is not
        // found there.
        if (selected != null && !beanConfigs.remove(selected)) {
            removeFromGroups(beanConfigs, selected);
        }
        // Counts as a change only when something was selected.
        modified |= selected != null;
        reloadTree();
    }

    private static void removeFromGroups(List<BeanConfig> configs, BeanConfig<?> config) {
        for (BeanConfig candidate : configs) {
            if (candidate instanceof GroupConfig) {
                List<BeanConfig> children = ((GroupConfig) candidate).getBeanConfigs();
                // Each group's own list is tried first, then its nested groups; the walk goes on
                // through the remaining groups after a removal.
                if (!children.remove(config)) {
                    removeFromGroups(children, config);
                }
            }
        }
    }

    private void reloadTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        addNodes(root, beanConfigs);
        // A new model drops the old selection, so addConfig selects again afterwards.
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows expand, so nested groups are reached too: expanding row 1 adds
        // its children as rows 2 and 3 before the loop gets there.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Hands the form components shown the design-time form environment.
     */
    private void addNodes(DefaultMutableTreeNode parent, List<BeanConfig> configs) {
        for (BeanConfig config : configs) {
            // Runs on every reload, so each component is given the environment again after any
            // change.
            if (config instanceof FormComponentConfig) {
                ((FormComponentConfig) config).getFormComponent().initFormEnvironment(formEnvironment);
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(config);
            parent.add(node);
            // Groups recurse, so their children become child nodes at any depth.
            if (config instanceof GroupConfig) {
                addNodes(node, ((GroupConfig) config).getBeanConfigs());
            }
        }
    }

    private void selectConfig(BeanConfig<?> config) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath path = tree.getPathForRow(i);
            // Compared by identity, so an equal but distinct config is not selected.
            if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() == config) {
                tree.setSelectionPath(path);
            }
        }
    }

    /**
     * The property sheet of the selected config, with the external parametrization rows added.
     */
    private class FormPropertyTable extends BeanPropertyTable<BeanConfig<?>> {
        @Override
        protected void propertyChanged(Property property) {
            // Any property edit marks the form changed and notifies the form environment.
            modified = true;
            formEnvironment.fireDesignTimeChanged();
        }

        @Override
        protected void addProperties(List<Property> properties) {
            // Adds the external parametrization rows of the selected bean, with this dialog as the
            // form editor and the installer editor's tree.
            ExternalParametrizationProperties.addProperties(properties, getBean().getExternalParametrization(), FormEditorDialog.this,
                    container.getInstallerEditor().getTree());
        }
    }
}

/*
 * Panel that edits one application config. It holds a tool bar, a ConfigTree of the application's
 * screens, actions and groups, and a detail panel with a BeanPropertyTable plus, for form
 * containers, a form component customizer strip. reloadTree rebuilds the tree rows from the
 * configs, and each finished selection change calls updateView to load the selected config into
 * the property sheet. Tool bar actions change the config lists, call modified and reload the tree.
 * The modified flag only ever becomes true here, and property change listeners are told of it.
 */
package com.install4j.gui.views.installer.configtree;

import com.melmedor.config.ConfigRoot;
import com.welneria.internal.gui.navigation.RowNavigation;
import com.install4j.DialogUtil;
import com.install4j.config.beans.ActionConfig;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigBean;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.config.beans.FormComponentGroupConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.config.beans.ScreenConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.common.editing.EditorParent;
import com.install4j.gui.views.installer.editor.ConfigTree;
import com.install4j.gui.views.installer.editor.TextPropertyDialog;
import com.install4j.gui.views.installer.formcomponents.DesignHelper;
import com.install4j.gui.views.installer.formcomponents.FormComponentsCustomizerPanel;
import com.install4j.gui.views.installer.formcomponents.FormContainer;
import com.install4j.gui.views.installer.formcomponents.FormEditorDialog;
import com.install4j.runtime.beans.actions.control.RunScriptAction;
import com.install4j.runtime.beans.groups.ActionGroup;
import com.install4j.runtime.beans.groups.ScreenGroup;
import com.install4j.runtime.beans.screens.FormScreen;
import com.jidesoft.grid.Property;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Edits one application: its screens, actions and groups in a config tree on the left, the
 * properties of the selected config on the right. For form screens, a strip above the properties
 * counts the form components and opens the form editor and the preview. The tool bar adds and
 * removes configs, edits the selected text property with variables and IDs, and finds rows.
 */
public class InstallerEditor extends JPanel implements FormContainer, EditorParent {
    /**
     * Name of the bound property fired by modified(), so listeners can learn that the application
     * has changed.
     */
    public static final String PROPERTY_MODIFIED = "modified";

    /**
     * Texts of the parametrization option, handed out through getDesignHelper and shared by all
     * instances because they never change.
     */
    private static final DesignHelper SCREEN_DESIGN_HELPER = new DesignHelper(
            "External parametrization",
            "If selected, the properties of this form component can be set from outside the screen, under the name given below.",
            "Parametrization name",
            "The name under which the properties of this form component are offered.");

    /**
     * One form editor window per project, shared by all installer editors.
     */
    private static final WeakHashMap<Project, FormEditorDialog> formEditors = new WeakHashMap<>();

    private final Project project;
    private final ApplicationConfig config;
    private final ConfigTree tree = new ConfigTree();
    /**
     * Each edit in the sheet marks the whole application modified through the propertyChanged
     * hook.
     */
    private final BeanPropertyTable<ConfigBean> propertyTable = new BeanPropertyTable<ConfigBean>() {
        @Override
        protected void propertyChanged(Property property) {
            modified();
        }
    };
    private final JPanel detailPanel = new JPanel(new BorderLayout());
    private final JTextField findField = new JTextField(12);
    private FormComponentsCustomizerPanel customizerPanel;
    /**
     * The selected config when it is a bean config, serving as the form container's root; null
     * otherwise.
     */
    private BeanConfig<?> rootBean;
    /**
     * Set by modified(); nothing in this class clears it.
     */
    private boolean modified;

    public InstallerEditor(Project project, ApplicationConfig config) {
        super(new BorderLayout());
        this.project = project;
        this.config = config;
        // The sheet fills the center of the detail panel, leaving the north slot for the
        // customizer strip.
        detailPanel.add(new JScrollPane(propertyTable), BorderLayout.CENTER);
        add(createToolBar(), BorderLayout.NORTH);
        JScrollPane treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setPreferredSize(new Dimension(300, 400));
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, detailPanel);
        // The tree starts at a preferred 300 by 400 pixels and receives 30 percent of any extra
        // width when the split pane grows.
        splitPane.setResizeWeight(0.3);
        add(splitPane, BorderLayout.CENTER);
        // Intermediate events of a drag selection are ignored, so the sheet is rebuilt once per
        // finished selection.
        tree.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateView();
            }
        });
        reloadTree();
    }

    public Project getProject() {
        return project;
    }

    @Override
    public ConfigRoot getBaseConfig() {
        // The base config is the project that owns the application config.
        return config.getProject();
    }

    public ApplicationConfig getConfig() {
        return config;
    }

    public ConfigTree getTree() {
        return tree;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Marks the application as changed and tells listeners of PROPERTY_MODIFIED.
     */
    public void modified() {
        boolean oldModified = modified;
        modified = true;
        // firePropertyChange skips equal old and new values, so listeners hear only the change
        // from false to true, not later calls.
        firePropertyChange(PROPERTY_MODIFIED, oldModified, true);
    }

    /**
     * Ends running cell edits in the tree and the property sheet, storing their values.
     */
    public void stopEditing() {
        // The tree can edit cells too, so both editors are ended; the sheet's editor stores its
        // value through its table model.
        if (tree.isEditing()) {
            tree.getCellEditor().stopCellEditing();
        }
        propertyTable.stopEditing();
    }

    /**
     * Writes pending edits to the configs.
     */
    public void commitChanges() {
        // Ending the edits is all that is needed, because sheet edits are written straight to the
        // beans.
        stopEditing();
    }

    /**
     * Rebuilds the rows from the application's configs. The selection is cleared.
     */
    public void reloadTree() {
        // The root row wraps the application config itself and is not shown; its descendants
        // become the visible rows.
        ConfigPropertyRow root = new ConfigPropertyRow(config);
        addChildRows(root, config);
        tree.setRoot(root);
    }

    private void addChildRows(ConfigPropertyRow parentRow, ConfigBean parent) {
        // Only containers have children, and the recursion follows nested groups to any depth.
        if (parent instanceof ContainerConfig) {
            for (BeanConfig child : ((ContainerConfig) parent).getBeanConfigs()) {
                ConfigPropertyRow row = new ConfigPropertyRow(child);
                parentRow.addChild(row);
                addChildRows(row, child);
            }
        }
    }

    /**
     * Selects the next or previous row whose name contains the text of the find field, or whose
     * ID is that text, wrapping around at the end. Beeps if no row matches.
     */
    public void find(RowNavigation.Direction direction) {
        // The text is trimmed and lower-cased with the root locale, so names match regardless of
        // case. For example, "welcome" finds a config whose toString is "Welcome Screen". The ID
        // test compares the whole lower-cased text for equality.
        String text = findField.getText().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            // An empty find text does nothing, with no beep.
            return;
        }
        // The search itself, its direction and its starting point are left to RowNavigator; a null
        // result means no row matched.
        ConfigPropertyRow row = RowNavigator.findRow(tree, direction,
                r -> r.getConfig().toString().toLowerCase(Locale.ROOT).contains(text) || r.getConfig().getId().equals(text));
        if (row == null) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            tree.setSelectedRow(tree.getRowIndex(row));
        }
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Each add button creates a config holding a new bean of its kind: a form screen, a
        // run-script action, a screen group or an action group.
        addButton(toolBar, "Add Screen", () -> addConfig(new ScreenConfig(config.getProject(), new FormScreen())));
        addButton(toolBar, "Add Action", () -> addConfig(new ActionConfig(config.getProject(), new RunScriptAction())));
        addButton(toolBar, "Add Screen Group", () -> addConfig(new GroupConfig(config.getProject(), new ScreenGroup())));
        addButton(toolBar, "Add Action Group", () -> addConfig(new GroupConfig(config.getProject(), new ActionGroup())));
        addButton(toolBar, "Remove", this::removeSelectedConfig);
        toolBar.addSeparator();
        addButton(toolBar, "Edit Text...", this::editSelectedText);
        toolBar.addSeparator();
        toolBar.add(new JLabel("Find: "));
        toolBar.add(findField);
        // Pressing Enter in the find field searches forward, like the Next button.
        findField.addActionListener(e -> find(RowNavigation.Direction.NEXT));
        addButton(toolBar, "Previous", () -> find(RowNavigation.Direction.PREVIOUS));
        addButton(toolBar, "Next", () -> find(RowNavigation.Direction.NEXT));
        return toolBar;
    }

    private static void addButton(JToolBar toolBar, String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        toolBar.add(button);
    }

    private ConfigPropertyRow getSelectedConfigRow() {
        int selectedRow = tree.getSelectedRow();
        // Every row in the tree is a ConfigPropertyRow built by addChildRows, so the cast holds;
        // -1 means nothing is selected.
        return selectedRow >= 0 ? (ConfigPropertyRow) tree.getRowAt(selectedRow) : null;
    }

    /**
     * Adds the config to the selected screen or action group, otherwise to the application, and
     * selects it.
     */
    private void addConfig(BeanConfig<?> child) {
        ConfigPropertyRow selectedRow = getSelectedConfigRow();
        ConfigBean selected = selectedRow != null ? selectedRow.getConfig() : null;
        // A form component group is also a GroupConfig but is excluded, so new screens and actions
        // never land inside one. With an action selected, for example, the new child goes to the
        // application itself.
        ContainerConfig parent = selected instanceof GroupConfig && !(selected instanceof FormComponentGroupConfig) ? (ContainerConfig) selected : config;
        // The child is appended to the end of the parent's list. The reload that follows clears
        // the selection, so the new row is searched for afterwards.
        parent.getBeanConfigs().add(child);
        modified();
        reloadTree();
        for (int i = 0; i < tree.getRowCount(); i++) {
            // The comparison is by identity, so only the config just added is selected, not an
            // equal one.
            if (((ConfigPropertyRow) tree.getRowAt(i)).getConfig() == child) {
                tree.setSelectedRow(i);
            }
        }
    }

    private void removeSelectedConfig() {
        ConfigPropertyRow selectedRow = getSelectedConfigRow();
        if (selectedRow != null) {
            ((ContainerConfig) ((ConfigPropertyRow) selectedRow.getParent()).getConfig()).getBeanConfigs().remove(selectedRow.getConfig());
            modified();
            reloadTree();
        }
    }

    /**
     * Opens the text editor for the text property selected in the property sheet and stores the
     * edited text.
     */
    private void editSelectedText() {
        int row = propertyTable.getSelectedRow();
        Property property = row >= 0 ? propertyTable.getPropertyAt(row) : null;
        // Only an editable String row qualifies, because the edited text is written back through
        // the sheet's own model.
        if (property == null || property.getType() != String.class || !propertyTable.isCellEditable(row, 1)) {
            DialogUtil.showMessage(this, "Select a text property in the property sheet first.", null, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The current text is read from the table model, so a property without a value opens as
        // empty text.
        String text = new TextPropertyDialog(this, property.getDisplayName(), (String) propertyTable.getValueAt(row, 1)).showDialog();
        // With a null result the property keeps its value.
        if (text != null) {
            // Going through setValueAt rebuilds the rows and calls propertyChanged, which marks
            // this editor modified.
            propertyTable.setValueAt(text, row, 1);
        }
    }

    /**
     * Shows the selected config in the property sheet, with the form component strip for form
     * containers.
     */
    public void updateView() {
        ConfigPropertyRow selectedRow = getSelectedConfigRow();
        ConfigBean selected = selectedRow != null ? selectedRow.getConfig() : null;
        // With nothing selected the config is null, which empties the sheet.
        propertyTable.setConfig(selected);
        if (customizerPanel != null) {
            // The previous strip is removed on every selection change and is added back only for
            // form containers.
            detailPanel.remove(customizerPanel);
        }
        rootBean = selected instanceof BeanConfig ? (BeanConfig<?>) selected : null;
        // Only bean configs are considered. rootBean is assigned first because getRootBean and
        // getContainerConfig read it.
        if (rootBean != null && isFormComponentContainer()) {
            initBean(rootBean);
            addFormComponentCustomizer();
        }
        // Components were removed or added while the panel is showing, so layout and painting are
        // redone.
        detailPanel.revalidate();
        detailPanel.repaint();
    }

    @Override
    public FormComponentsCustomizerPanel getCustomizerPanel() {
        // The strip is created lazily and then reused, so the same panel is removed and re-added
        // across selections.
        if (customizerPanel == null) {
            customizerPanel = new FormComponentsCustomizerPanel(this) {
                @Override
                public String getTitle() {
                    return "Form Components";
                }

                @Override
                protected String getComponentName() {
                    return "Screen";
                }

                @Override
                protected boolean isPreviewable() {
                    return true;
                }

                @Override
                protected WeakHashMap<Project, FormEditorDialog> getComponentMap() {
                    // Hands over the static per-project map, whose weak keys let the entry of a
                    // discarded project be collected.
                    return formEditors;
                }
            };
        }
        return customizerPanel;
    }

    @Override
    public BeanConfig<?> getRootBean() {
        return rootBean;
    }

    @Override
    public void addCustomizerPanel(JComponent customizerPanel) {
        // NORTH places the strip above the property sheet in the center.
        detailPanel.add(customizerPanel, BorderLayout.NORTH);
    }

    @Override
    public InstallerEditor getInstallerEditor() {
        return this;
    }

    @Override
    public DesignHelper getDesignHelper() {
        return SCREEN_DESIGN_HELPER;
    }

    @Override
    public ContainerConfig getContainerConfig() {
        // Null when nothing is selected or when the selected bean config is not a container.
        return rootBean instanceof ContainerConfig ? (ContainerConfig) rootBean : null;
    }
}

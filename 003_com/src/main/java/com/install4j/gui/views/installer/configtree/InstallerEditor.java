package com.install4j.gui.views.installer.configtree;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigBean;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.installer.editor.ConfigTree;
import com.install4j.gui.views.installer.formcomponents.DesignHelper;
import com.install4j.gui.views.installer.formcomponents.FormComponentsCustomizerPanel;
import com.install4j.gui.views.installer.formcomponents.FormContainer;
import com.install4j.gui.views.installer.formcomponents.OsArchFormatter;
import com.jidesoft.grid.Property;

import java.awt.BorderLayout;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Edits one application: its screens and groups in a config tree on the left, the properties of
 * the selected config on the right. For form screens, a strip above the properties counts the
 * form components and opens the form editor and the preview.
 */
public class InstallerEditor extends JPanel implements FormContainer {
    public static final String PROPERTY_MODIFIED = "modified";

    private static final DesignHelper SCREEN_DESIGN_HELPER = new DesignHelper(
            "External parametrization",
            "If selected, the properties of this form component can be set from outside the screen, under the name given below.",
            "Parametrization name",
            "The name under which the properties of this form component are offered.");

    /**
     * One form editor window per project, shared by all installer editors.
     */
    private static final WeakHashMap<Project, OsArchFormatter> formEditors = new WeakHashMap<>();

    private final Project project;
    private final ApplicationConfig config;
    private final ConfigTree tree = new ConfigTree();
    private final BeanPropertyTable<ConfigBean> propertyTable = new BeanPropertyTable<ConfigBean>() {
        @Override
        protected void propertyChanged(Property property) {
            modified();
        }
    };
    private final JPanel detailPanel = new JPanel(new BorderLayout());
    private FormComponentsCustomizerPanel customizerPanel;
    private BeanConfig<?> rootBean;
    private boolean modified;

    public InstallerEditor(Project project, ApplicationConfig config) {
        super(new BorderLayout());
        this.project = project;
        this.config = config;
        detailPanel.add(new JScrollPane(propertyTable), BorderLayout.CENTER);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), detailPanel), BorderLayout.CENTER);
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
        firePropertyChange(PROPERTY_MODIFIED, oldModified, true);
    }

    /**
     * Ends running cell edits in the tree and the property sheet, storing their values.
     */
    public void stopEditing() {
        if (tree.isEditing()) {
            tree.getCellEditor().stopCellEditing();
        }
        propertyTable.stopEditing();
    }

    /**
     * Writes pending edits to the configs.
     */
    public void commitChanges() {
        stopEditing();
    }

    /**
     * Rebuilds the rows from the application's configs. The selection is cleared.
     */
    public void reloadTree() {
        ConfigPropertyRow root = new ConfigPropertyRow(config);
        addChildRows(root, config);
        tree.setRoot(root);
    }

    private void addChildRows(ConfigPropertyRow parentRow, ConfigBean parent) {
        if (parent instanceof ContainerConfig) {
            for (BeanConfig child : ((ContainerConfig) parent).getBeanConfigs()) {
                ConfigPropertyRow row = new ConfigPropertyRow(child);
                parentRow.addChild(row);
                addChildRows(row, child);
            }
        }
    }

    /**
     * Shows the selected config in the property sheet, with the form component strip for form
     * containers.
     */
    public void updateView() {
        int selectedRow = tree.getSelectedRow();
        ConfigBean selected = selectedRow >= 0 ? ((ConfigPropertyRow) tree.getRowAt(selectedRow)).getConfig() : null;
        propertyTable.setConfig(selected);
        if (customizerPanel != null) {
            detailPanel.remove(customizerPanel);
        }
        rootBean = selected instanceof BeanConfig ? (BeanConfig<?>) selected : null;
        if (rootBean != null && isFormComponentContainer()) {
            initBean(rootBean);
            addFormComponentCustomizer();
        }
        detailPanel.revalidate();
        detailPanel.repaint();
    }

    @Override
    public FormComponentsCustomizerPanel getCustomizerPanel() {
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
                protected WeakHashMap<Project, OsArchFormatter> getComponentMap() {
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
        return rootBean instanceof ContainerConfig ? (ContainerConfig) rootBean : null;
    }
}

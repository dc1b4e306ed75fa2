/*
 * Fills a selection tree from the project's top-level applications and styles and everything
 * inside them. The walk is recursive. Each config whose display text or ID matches the filter is
 * added under a node for its config type. Type nodes are created only when first needed and are
 * attached to the root at the end. selectId later finds a node by ID in the built tree.
 */
package com.install4j.gui.views.installer.idselector;

import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigBean;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.ConfigType;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.gui.Project;
import com.install4j.gui.views.common.selection.SelectionTreeModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The configs of a project that have IDs, grouped under one node per config type: applications
 * and styles and everything they contain. The filter matches names and IDs.
 */
public class IdTreeModel extends SelectionTreeModel {
    private final ConfigSettings settings;

    public IdTreeModel(Project project) {
        settings = ConfigSettings.of(project.getConfig());
        rebuild();
    }

    @Override
    protected void buildTree(DefaultMutableTreeNode root, String filter) {
        // An EnumMap iterates in ConfigType declaration order, so type nodes appear in that order
        // whatever config came first. A type with no matching config gets no node.
        Map<ConfigType, DefaultMutableTreeNode> typeNodes = new EnumMap<>(ConfigType.class);
        // A copy, so appending the styles leaves the settings' application list untouched.
        // Applications are walked before styles.
        List<ConfigBean> topLevel = new ArrayList<>(settings.getApplications());
        topLevel.addAll(settings.getStyles());
        for (ConfigBean config : topLevel) {
            addConfig(config, typeNodes, filter);
        }
        for (DefaultMutableTreeNode typeNode : typeNodes.values()) {
            root.add(typeNode);
        }
    }

    private void addConfig(ConfigBean config, Map<ConfigType, DefaultMutableTreeNode> typeNodes, String filter) {
        if (matches(config.toString(), filter) || matches(config.getId(), filter)) {
            // The config node is created as a leaf that allows no children.
            typeNodes.computeIfAbsent(config.getType(), type -> new DefaultMutableTreeNode(type.getDisplayName()))
                    .add(new DefaultMutableTreeNode(config, false));
        }
        // Children are visited even when their container did not match, so matching children still
        // appear.
        if (config instanceof ContainerConfig) {
            for (BeanConfig child : ((ContainerConfig) config).getBeanConfigs()) {
                addConfig(child, typeNodes, filter);
            }
        }
    }

    /**
     * Marks the node of the config with the given ID for selection. Nothing is marked if no
     * shown config has that ID.
     */
    public void selectId(String id) {
        // Depth-first enumeration visits children before their parents, and the first node whose
        // ID matches is taken. Type nodes hold display names, not configs, so they never match.
        Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode) getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() instanceof ConfigBean && ((ConfigBean) node.getUserObject()).getId().equals(id)) {
                setSelectionPath(new TreePath(node.getPath()));
                return;
            }
        }
    }
}

package com.install4j.gui.views.common.selection;

import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a selection dialog. Subclasses fill it from their data; a filter text keeps only
 * the items that match it.
 */
public abstract class SelectionTreeModel extends DefaultTreeModel {
    private String filter = "";
    private TreePath selectionPath;

    protected SelectionTreeModel() {
        super(new DefaultMutableTreeNode());
    }

    /**
     * Adds the nodes for the items that match the filter below the root.
     */
    protected abstract void buildTree(DefaultMutableTreeNode root, String filter);

    /**
     * Rebuilds the nodes. A previous selection is dropped because its nodes are gone.
     */
    protected void rebuild() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        root.removeAllChildren();
        selectionPath = null;
        buildTree(root, filter);
        reload();
    }

    public void setFilter(String filter) {
        this.filter = filter.trim();
        rebuild();
    }

    /**
     * True if the text contains the filter, ignoring case. An empty filter matches everything.
     */
    protected static boolean matches(String text, String filter) {
        return text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * The path the dialog should select when it opens, or null.
     */
    public TreePath getSelectionPath() {
        return selectionPath;
    }

    protected void setSelectionPath(TreePath selectionPath) {
        this.selectionPath = selectionPath;
    }
}

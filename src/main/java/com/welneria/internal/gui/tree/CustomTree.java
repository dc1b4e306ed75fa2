package com.welneria.internal.gui.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree that starts out empty. JTree's no-argument constructor fills the tree with sample data,
 * which would show until the caller installs its own model.
 */
public class CustomTree extends JTree {

    public CustomTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }
}

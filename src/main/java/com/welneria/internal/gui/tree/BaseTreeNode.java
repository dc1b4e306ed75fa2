package com.welneria.internal.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Common type of the nodes in a library tree: the root, category nodes and the item nodes under
 * them.
 */
public abstract class BaseTreeNode extends DefaultMutableTreeNode {

    protected BaseTreeNode() {
    }

    protected BaseTreeNode(Object userObject) {
        super(userObject);
    }
}

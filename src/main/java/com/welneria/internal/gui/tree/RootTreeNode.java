package com.welneria.internal.gui.tree;

/**
 * The invisible root of a library tree. Its children are category nodes and items that belong to
 * no category.
 */
public class RootTreeNode extends BaseTreeNode {

    public RootTreeNode() {
    }

    @Override
    public String toString() {
        return "";
    }
}

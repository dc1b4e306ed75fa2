package com.welneria.internal.gui.tree;

/**
 * A named group of items in a library tree. toString returns the category name, which trees show
 * as the node text.
 */
public class CategoryTreeNode extends BaseTreeNode {
    private final String name;

    public CategoryTreeNode(String name) {
        super(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

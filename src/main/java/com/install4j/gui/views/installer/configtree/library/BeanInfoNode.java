package com.install4j.gui.views.installer.configtree.library;

import com.welneria.internal.gui.tree.BaseTreeNode;

import java.beans.BeanInfo;

/**
 * A bean that can be added from the library, shown by its display name.
 */
public class BeanInfoNode extends BaseTreeNode {
    private final BeanInfo beanInfo;

    public BeanInfoNode(BeanInfo beanInfo) {
        this.beanInfo = beanInfo;
    }

    public BeanInfo getBeanInfo() {
        return beanInfo;
    }

    @Override
    public String toString() {
        return beanInfo.getBeanDescriptor().getDisplayName();
    }
}

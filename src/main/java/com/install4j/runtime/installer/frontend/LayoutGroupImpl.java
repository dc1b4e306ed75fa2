package com.install4j.runtime.installer.frontend;

import com.install4j.api.formcomponents.LayoutGroup;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.GroupConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a form as scripts see it: the group's config and the tree of its members, where a
 * form component appears as itself and a nested group as another LayoutGroupImpl.
 */
public class LayoutGroupImpl implements LayoutGroup {
    private final GroupConfig groupProvider;
    private final List<?> children;

    private LayoutGroupImpl(GroupConfig groupProvider) {
        this.groupProvider = groupProvider;
        children = createChildren(groupProvider.getBeanConfigs());
    }

    /**
     * The form component tree of the given configs, in their order.
     */
    public static List<?> createChildren(List<BeanConfig> configs) {
        List<Object> children = new ArrayList<>();
        for (BeanConfig config : configs) {
            if (config instanceof GroupConfig) {
                children.add(new LayoutGroupImpl((GroupConfig) config));
            } else if (config instanceof FormComponentConfig) {
                children.add(((FormComponentConfig) config).getFormComponent());
            }
        }
        return children;
    }

    /**
     * Searches a form component tree, nested groups included, for the group with the given ID.
     */
    public static LayoutGroupImpl findLayoutGroupById(String id, List<?> tree) {
        for (Object child : tree) {
            if (child instanceof LayoutGroupImpl) {
                LayoutGroupImpl group = (LayoutGroupImpl) child;
                if (id.equals(group.groupProvider.getId()) || id.equals(group.groupProvider.getDisplayedId())) {
                    return group;
                }
                LayoutGroupImpl found = findLayoutGroupById(id, group.children);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public GroupConfig getGroupProvider() {
        return groupProvider;
    }
}

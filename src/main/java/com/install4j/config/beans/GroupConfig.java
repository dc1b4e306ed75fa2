/*
 * Config of type GROUP that keeps its child configs in a list of its own. createCopy builds a new
 * GroupConfig for the given bean and fills it with the result of copyAll on this group's children.
 */
package com.install4j.config.beans;

import com.install4j.config.Project;
import com.install4j.runtime.beans.groups.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of screens, actions or form components.
 */
public class GroupConfig extends BeanConfig<Group> implements ContainerConfig {
    private List<BeanConfig> beanConfigs = new ArrayList<>();

    public GroupConfig(Project project, Group group) {
        super(project, group);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.GROUP;
    }

    @Override
    public List<BeanConfig> getBeanConfigs() {
        return beanConfigs;
    }

    /**
     * Stores the list itself; later changes to it show through getBeanConfigs.
     */
    public void setBeanConfigs(List<BeanConfig> beanConfigs) {
        this.beanConfigs = beanConfigs;
    }

    @Override
    protected BeanConfig<Group> createCopy(Group bean) {
        return withCopiedChildren(new GroupConfig(getProject(), bean));
    }

    /**
     * Shared with subclasses: assigns the result of copyAll over the empty list that the copy's
     * constructor created, then returns the same copy.
     */
    protected GroupConfig withCopiedChildren(GroupConfig copy) {
        copy.beanConfigs = copyAll(beanConfigs);
        return copy;
    }
}

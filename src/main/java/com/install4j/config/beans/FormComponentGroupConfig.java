/*
 * A GroupConfig whose copy stays a FormComponentGroupConfig and gets its children through
 * withCopiedChildren.
 */
package com.install4j.config.beans;

import com.install4j.config.Project;
import com.install4j.runtime.beans.groups.FormComponentGroup;
import com.install4j.runtime.beans.groups.Group;

/**
 * A layout group of form components.
 */
public class FormComponentGroupConfig extends GroupConfig {

    public FormComponentGroupConfig(Project project, FormComponentGroup group) {
        super(project, group);
    }

    @Override
    protected BeanConfig<Group> createCopy(Group bean) {
        // Without this override, the inherited createCopy would build a plain GroupConfig.
        return withCopiedChildren(new FormComponentGroupConfig(getProject(), (FormComponentGroup) bean));
    }
}

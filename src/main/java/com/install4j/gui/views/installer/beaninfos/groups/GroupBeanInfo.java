/*
 * Common base for group bean infos that records descriptor attributes. The bean type a group
 * contains is set once at construction, and the optional default-name and no-id values are set by
 * subclasses through the protected setters.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.welneria.internal.annotations.UiText;
import com.install4j.api.beaninfo.Install4JBeanInfo;
import com.install4j.config.beans.BeanType;
import com.install4j.runtime.beans.groups.Group;

public abstract class GroupBeanInfo extends Install4JBeanInfo {

    public static final String ATTRIBUTE_CONTENT_BEAN_TYPE = "contentBeanType";

    public static final String ATTRIBUTE_NO_ID = "noId";
    public static final String ATTRIBUTE_DEFAULT_NAME = "defaultName";

    protected void setDefaultName(String defaultName) {
        getBeanDescriptor().setValue(ATTRIBUTE_DEFAULT_NAME, defaultName);
    }

    /**
     * The boolean is autoboxed and stored under ATTRIBUTE_NO_ID on the bean descriptor.
     */
    protected void setNoId(boolean noId) {
        getBeanDescriptor().setValue(ATTRIBUTE_NO_ID, noId);
    }

    protected GroupBeanInfo(String displayName, @UiText String iconName, Class<? extends Group> beanClass, BeanType groupType) {
        super(displayName, iconName, null, true, false, null, beanClass);
        getBeanDescriptor().setValue(ATTRIBUTE_CONTENT_BEAN_TYPE, groupType);
    }
}

/*
 * Bean info for vertical form component groups, passing the superclass a display name, an icon
 * file and the runtime group class.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.install4j.runtime.beans.groups.VerticalFormComponentGroup;

public class VerticalFormComponentGroupBeanInfo extends LayoutManagerGroupBeanInfo {

    public VerticalFormComponentGroupBeanInfo() {
        super("Vertical form component group", "group_vertical_16.png", VerticalFormComponentGroup.class);
    }
}

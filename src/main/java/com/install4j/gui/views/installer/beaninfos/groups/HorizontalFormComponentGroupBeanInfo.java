/*
 * Bean info for horizontal form component groups, passing the superclass a display name, an icon
 * file and the runtime group class.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.install4j.runtime.beans.groups.HorizontalFormComponentGroup;

public class HorizontalFormComponentGroupBeanInfo extends LayoutManagerGroupBeanInfo {

    public HorizontalFormComponentGroupBeanInfo() {
        super("Horizontal form component group", "group_horizontal_16.png", HorizontalFormComponentGroup.class);
    }
}

/*
 * Binds the inherited layout-group property set to ExportLayoutManagerGroup as a concrete,
 * internally annotated bean info with a no-argument constructor.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.install4j.gui.views.installer.beaninfos.InternalBeanInfo;
import com.install4j.gui.views.installer.groups.ExportLayoutManagerGroup;

@InternalBeanInfo
public class ExportLayoutManagerGroupBeanInfo extends LayoutManagerGroupBeanInfo {

    public ExportLayoutManagerGroupBeanInfo() {
        super("", "", ExportLayoutManagerGroup.class);
    }
}

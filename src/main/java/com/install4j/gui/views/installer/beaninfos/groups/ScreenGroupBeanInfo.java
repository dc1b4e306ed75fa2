/*
 * Bean info for screen groups that passes the superclass a display name, an icon file, the
 * ScreenGroup class and the SCREEN bean type. It also supplies the strings "screen" and "group is
 * entered" through two overrides.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.install4j.config.beans.BeanType;
import com.install4j.runtime.beans.groups.ScreenGroup;

public class ScreenGroupBeanInfo extends ControlFlowGroupBeanInfo {

    public ScreenGroupBeanInfo() {
        super("Screen group", "group_screens_16.png", ScreenGroup.class, BeanType.SCREEN);
    }

    @Override
    protected String getBeanTypeName() {
        return "screen";
    }

    @Override
    protected String getActivationExpression() {
        return "group is entered";
    }
}

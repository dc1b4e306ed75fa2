/*
 * Bean info for action groups that passes the superclass a display name, an icon file, the
 * ActionGroup class and the ACTION bean type. It also supplies the strings "action" and "group is
 * executed" through two overrides.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.install4j.config.beans.BeanType;
import com.install4j.runtime.beans.groups.ActionGroup;

public class ActionGroupBeanInfo extends ControlFlowGroupBeanInfo {

    public ActionGroupBeanInfo() {
        super("Action group", "group_actions_16.png", ActionGroup.class, BeanType.ACTION);
    }

    @Override
    protected String getBeanTypeName() {
        return "action";
    }

    @Override
    protected String getActivationExpression() {
        return "group is executed";
    }
}

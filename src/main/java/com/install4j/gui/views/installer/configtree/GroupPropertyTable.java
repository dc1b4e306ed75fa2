package com.install4j.gui.views.installer.configtree;

import com.install4j.config.beans.GroupConfig;

/**
 * Property sheet of a screen or action group.
 */
public class GroupPropertyTable extends BeanPropertyTable<GroupConfig> {
}

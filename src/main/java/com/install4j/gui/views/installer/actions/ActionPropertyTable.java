package com.install4j.gui.views.installer.actions;

import com.install4j.config.beans.ActionConfig;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;

/**
 * Property sheet of an action.
 */
public class ActionPropertyTable extends BeanPropertyTable<ActionConfig> {
}

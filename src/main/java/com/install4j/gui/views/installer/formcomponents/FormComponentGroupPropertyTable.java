package com.install4j.gui.views.installer.formcomponents;

import com.install4j.config.beans.FormComponentGroupConfig;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;

/**
 * Property sheet of a layout group of form components.
 */
public class FormComponentGroupPropertyTable extends BeanPropertyTable<FormComponentGroupConfig> {
}

package com.install4j.gui.views.installer.formcomponents;

import com.install4j.config.beans.FormComponentConfig;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;

/**
 * Property sheet of a form component.
 */
public class FormComponentPropertyTable extends BeanPropertyTable<FormComponentConfig> {
}

package com.install4j.gui.views.installer.core;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;

/**
 * Property sheet of an application.
 */
public class ApplicationPropertyTable extends BeanPropertyTable<ApplicationConfig> {
}

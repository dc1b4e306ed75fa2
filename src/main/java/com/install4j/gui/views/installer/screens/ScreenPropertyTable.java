package com.install4j.gui.views.installer.screens;

import com.install4j.config.beans.ScreenConfig;
import com.install4j.gui.views.installer.configtree.BeanPropertyTable;

/**
 * Property sheet of a screen.
 */
public class ScreenPropertyTable extends BeanPropertyTable<ScreenConfig> {
}

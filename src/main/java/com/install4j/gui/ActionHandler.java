/*
 * Routes the base handler's preference reads and writes to the ProjectConfig singleton, so they
 * use the preferences held by the shared project configuration.
 */
package com.install4j.gui;

import com.welneria.internal.gui.BaseActionHandler;
import com.welneria.internal.util.Preferences;
import com.install4j.config.ProjectConfig;

import java.awt.event.ActionListener;

public class ActionHandler extends BaseActionHandler implements ActionListener {

  @Override
  protected void setPreferences(Preferences preferences) {
    ProjectConfig.getInstance().setPreferences(preferences);
  }

  @Override
  protected Preferences getPreferences() {
    return ProjectConfig.getInstance().getPreferences();
  }
}

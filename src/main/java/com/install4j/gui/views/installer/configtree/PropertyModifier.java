/*
 * Callback that applies a change to the config bean passed in. It returns nothing, so its whole
 * effect is on that bean.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.config.beans.ConfigBean;

@FunctionalInterface
public interface PropertyModifier {
    void modify(ConfigBean config);
}

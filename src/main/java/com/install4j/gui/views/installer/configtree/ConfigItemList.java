/*
 * Serializable holder for a list of config beans. The getter returns the same list that was passed
 * in.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.config.beans.ConfigBean;

import java.io.Serializable;
import java.util.List;

public class ConfigItemList implements Serializable {
    private List<ConfigBean> items;

    public ConfigItemList(List<ConfigBean> items) {
        this.items = items;
    }

    public List<ConfigBean> getItems() {
        return items;
    }
}

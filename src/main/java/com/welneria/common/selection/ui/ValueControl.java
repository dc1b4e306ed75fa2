package com.welneria.common.selection.ui;

import javax.swing.JPanel;

/**
 * A panel that shows values for keys of type K. load copies the stored values into the panel,
 * save copies the panel's values back.
 */
public abstract class ValueControl<K> extends JPanel {

    public abstract void load();

    public abstract void save();
}

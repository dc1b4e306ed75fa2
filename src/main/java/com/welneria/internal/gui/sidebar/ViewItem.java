package com.welneria.internal.gui.sidebar;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A view that a ViewPager lists in its sidebar and shows when it is picked.
 */
public interface ViewItem {

    /**
     * The text of the view's entry in the sidebar.
     */
    String getTitle();

    /**
     * The icon of the view's entry in the sidebar, or null for none.
     */
    default Icon getIcon() {
        return null;
    }

    /**
     * The component shown while the view is the current one.
     */
    JComponent getComponent();
}

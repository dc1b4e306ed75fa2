package com.install4j.gui.views;

/**
 * What the main window can look a view up by: {@code RootViewPanel.getView(Class)}.
 */
public interface ViewLike {
    String getViewName();
}

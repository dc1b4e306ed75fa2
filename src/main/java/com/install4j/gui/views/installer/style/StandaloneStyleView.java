package com.install4j.gui.views.installer.style;

/**
 * A view listing the standalone styles of a project, one of which can be selected.
 */
public interface StandaloneStyleView {
    /**
     * Makes the selected style the project's default style. Does nothing without a selection.
     */
    void setSelectedAsDefault();
}

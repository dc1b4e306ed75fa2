package com.install4j.gui.views.common;

import com.jidesoft.swing.StyledLabel;

/**
 * Creates the components a view is built from.
 */
@FunctionalInterface
public interface ViewFactory {
    StyledLabel createStyledLabel();
}

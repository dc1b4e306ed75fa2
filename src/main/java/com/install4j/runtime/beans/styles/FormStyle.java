package com.install4j.runtime.beans.styles;

import com.install4j.api.beans.VisualContainerBean;
import com.install4j.api.screens.FormPanelContainer;

import java.awt.Color;
import java.io.Serializable;

/**
 * A style whose screen frame is made of configurable form components.
 */
public class FormStyle implements VisualContainerBean, FormPanelContainer, Serializable {
    private Color backgroundColor;

    /**
     * Null uses the look and feel's panel background.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}

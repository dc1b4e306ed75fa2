package com.install4j.api.screens;

import com.install4j.api.beans.VisualContainerBean;

/**
 * A screen of an installer application.
 */
public interface Screen extends VisualContainerBean {
}

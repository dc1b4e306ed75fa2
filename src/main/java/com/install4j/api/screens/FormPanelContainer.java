package com.install4j.api.screens;

/**
 * Implemented by screens and styles whose content is made of configurable form components.
 */
public interface FormPanelContainer {
}

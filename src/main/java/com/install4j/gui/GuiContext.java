package com.install4j.gui;

/**
 * The window a summary is written for: handed through the project to the settings parts that
 * print into the summary.
 */
public class GuiContext {
}

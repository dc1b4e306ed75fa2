package com.install4j.gui;

/**
 * The summary being written: handed by the summary view through the project to each settings part
 * that prints its table.
 */
public class SummaryContext {
}

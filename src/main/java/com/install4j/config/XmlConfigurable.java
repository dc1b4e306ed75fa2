package com.install4j.config;

import com.install4j.gui.SummaryContext;

import org.jdom2.Element;

import java.io.PrintWriter;

/**
 * A part of the project settings that is stored in the project file and shown in the summary.
 */
public interface XmlConfigurable {
    void writeXml(Element element);

    void readXml(Element element);

    void printSummary(PrintWriter out, SummaryContext context);
}

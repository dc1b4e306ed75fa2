/*
 * Holds a project's compiler variables as an ordered list. It stores them as one wrapper element
 * with a variable child per entry, each carrying name, value and description attributes. readXml
 * rebuilds the list from those children, writeXml rebuilds the element from the list, and
 * findVariable searches the list by exact name. getVariables returns the list itself, so callers
 * that add, remove or reorder entries change what the next writeXml stores.
 */
package com.install4j.config.variables;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The user-defined compiler variables of a project, stored as one "compilerVariables" element.
 */
public class CompilerVariables extends ConfigBean {
    private static final String ELEMENT = "compilerVariables";
    private static final String VARIABLE = "variable";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String DESCRIPTION = "description";

    private final List<VariableValue> variables = new ArrayList<>();

    public CompilerVariables(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The live list, in the order the user defined the variables.
     */
    public List<VariableValue> getVariables() {
        return variables;
    }

    /**
     * The variable with the given name, null if there is none.
     */
    public VariableValue findVariable(String name) {
        // Linear scan in list order, so when two variables share a name the first one defined is
        // returned.
        for (VariableValue variable : variables) {
            if (variable.getName().equals(name)) {
                return variable;
            }
        }
        return null;
    }

    @Override
    public void writeXml(Element element) {
        Element variablesElement = new Element(ELEMENT);
        for (VariableValue variable : variables) {
            Element variableElement = new Element(VARIABLE);
            variableElement.setAttribute(NAME, variable.getName());
            variableElement.setAttribute(VALUE, variable.getValue());
            // The description is written with an empty default, the same empty default readXml
            // uses when the attribute is absent.
            writeAttribute(variableElement, DESCRIPTION, variable.getDescription(), "");
            variablesElement.addContent(variableElement);
        }
        addChildIfNotEmpty(variablesElement, element);
    }

    @Override
    public void readXml(Element element) {
        // Cleared first so that a repeated read replaces the list; without the wrapper element the
        // list stays empty.
        variables.clear();
        Element variablesElement = element.getChild(ELEMENT);
        if (variablesElement != null) {
            for (Element variableElement : variablesElement.getChildren(VARIABLE)) {
                // Missing name or value attributes become empty strings rather than null, so
                // findVariable's getName().equals call never meets a null name read from a file.
                VariableValue variable = new VariableValue(readString(variableElement, NAME, ""), readString(variableElement, VALUE, ""));
                variable.setDescription(readString(variableElement, DESCRIPTION, ""));
                variables.add(variable);
            }
        }
    }
}

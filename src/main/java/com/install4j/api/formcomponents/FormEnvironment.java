/*
 * Declares what a form offers to its components and scripts: finding components by type, id or
 * position in the tree, reaching their Swing tuples and design-time names, form-scoped variables,
 * and calls that reset, reinitialize or save all components or open the group that holds one.
 */
package com.install4j.api.formcomponents;

import com.install4j.api.beans.ReplacementMode;
import com.install4j.api.beans.VariableErrorHandlingDescriptor;
import com.install4j.api.context.NotSupportedInElevationException;
import com.install4j.api.screens.Console;
import com.install4j.api.screens.Screen;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * What scripts and form components can ask of the form they are on.
 */
public interface FormEnvironment {
    FormComponent[] getFormComponents();

    <T> T[] getFormComponents(Class<T> clazz);

    <T> T getFirstFormComponent(Class<T> clazz) throws NotSupportedInElevationException;

    /**
     * The top-level form components and layout groups, with groups holding their children.
     */
    List<?> getFormComponentTree();

    /**
     * Ids link the two directions: getId here and getFormComponentById below map a component and
     * its id to each other; layout groups have their own lookup by id.
     */
    String getId(FormComponent component);

    FormComponent getFormComponentById(String id);

    LayoutGroup getLayoutGroupById(String id);

    ComponentTuple getComponentTuple(FormComponent component);

    boolean isDesignTime();

    void addDesignTimeChangeListener(ChangeListener designTimeChangeListener);

    void removeDesignTimeChangeListener(ChangeListener designTimeChangeListener);

    String getDesignTimeName(FormComponent component);

    String getDesignTimeName(LayoutGroup layoutGroup);

    Screen getScreen();

    void resetFormComponents();

    void reinitializeFormComponents();

    boolean saveFormComponents();

    void makeParentGroupVisible(FormComponent component);

    void bindTextWithVariables(String text, JComponent editorPane);

    void setFormVariable(String key, Object value);

    Object getFormVariable(String key);

    Set<String> getFormVariableNames();

    /**
     * The replacement mode and the error-handling descriptor decide how variables in the text are
     * substituted and how errors from a variable are handled.
     */
    String replaceFormVariables(String text, ReplacementMode mode, VariableErrorHandlingDescriptor variableErrorHandlingDescriptor);

    boolean isInitialized();

    boolean handleConsole(Console console);
}

/*
 * Answers the FormEnvironment queries of form components while they are edited in the form editor.
 * Every lookup starts from the editor's root config: editing is stopped, the root's child configs
 * are fetched, and a depth-first walk collects form component configs, descending into groups.
 * Lookups by component compare by identity, lookups by class match the exact runtime class, and
 * lookups by ID accept the ID or the displayed ID. Runtime concerns such as form variables, saving
 * and console handling get fixed answers, and design-time listeners are notified through
 * fireDesignTimeChanged.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.api.beans.ReplacementMode;
import com.install4j.api.beans.VariableErrorHandlingDescriptor;
import com.install4j.api.beans.VisualContainerBean;
import com.install4j.api.context.NotSupportedInElevationException;
import com.install4j.api.formcomponents.ComponentTuple;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.formcomponents.LayoutGroup;
import com.install4j.api.screens.Console;
import com.install4j.api.screens.Screen;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.FormComponentConfig;
import com.install4j.config.beans.GroupConfig;
import com.install4j.runtime.installer.frontend.LayoutGroupImpl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * The design-time form environment for the form editor
 */
public class FormEnvironmentImpl implements FormEnvironment {

    private FormEditor editor;

    /**
     * Listeners are weak keys with no value, so a listener that nothing else references can be
     * dropped and stop getting events. Registering the same listener twice keeps one entry.
     */
    private WeakHashMap<ChangeListener, Object> designTimeListeners = new WeakHashMap<ChangeListener, Object>();

    public FormEnvironmentImpl(FormEditor editor) {
        this.editor = editor;
    }

    public FormComponent[] getFormComponents() {
        return getFormComponents(null);
    }

    @Override
    public List<?> getFormComponentTree() {
        return LayoutGroupImpl.createChildren(getRootConfigs());
    }

    @Override
    public String getId(FormComponent component) {
        for (FormComponentConfig componentConfig : getComponentConfigs()) {
            if (componentConfig.getFormComponent() == component) {
                return componentConfig.getId();
            }
        }
        return null;
    }

    @Override
    public FormComponent getFormComponentById(String id) {
        for (FormComponentConfig componentConfig : getComponentConfigs()) {
            // The first match in tree order wins, so if one config's ID equals another's displayed
            // ID, the earlier config is returned.
            if (componentConfig.getId().equals(id) || componentConfig.getDisplayedId().equals(id)) {
                return componentConfig.getFormComponent();
            }
        }
        return null;
    }

    public <T> T[] getFormComponents(Class<T> clazz) {
        // With a null class every form component is returned in a FormComponent array. Otherwise
        // the array has the requested component type, built with Array.newInstance because generic
        // arrays cannot be created directly.
        return findComponentConfigs(clazz).stream().map(BeanConfig::getOrInstantiateBean).toArray(length -> (T[]) Array.newInstance(clazz != null ? clazz : FormComponent.class, length));
    }

    public <T> T getFirstFormComponent(Class<T> clazz) throws NotSupportedInElevationException {
        // Only the first matching config is instantiated; no match gives null.
        return findComponentConfigs(clazz).stream().findFirst().map(BeanConfig::getOrInstantiateBean).map(clazz::cast).orElse(null);
    }

    @Override
    public LayoutGroup getLayoutGroupById(String id) {
        return LayoutGroupImpl.findLayoutGroupById(id, getFormComponentTree());
    }

    public ComponentTuple getComponentTuple(FormComponent component) {
        return null;
    }

    public boolean isDesignTime() {
        return true;
    }

    public void addDesignTimeChangeListener(ChangeListener designTimeChangeListener) {
        designTimeListeners.put(designTimeChangeListener, null);
    }

    public void removeDesignTimeChangeListener(ChangeListener designTimeChangeListener) {
        designTimeListeners.remove(designTimeChangeListener);
    }

    @Override
    public String getDesignTimeName(FormComponent component) {
        for (FormComponentConfig componentConfig : getComponentConfigs()) {
            if (componentConfig.getFormComponent() == component) {
                return componentConfig.toString();
            }
        }
        return null;
    }

    @Override
    public String getDesignTimeName(LayoutGroup layoutGroup) {
        return ((LayoutGroupImpl) layoutGroup).getGroupProvider().toString();
    }

    @Override
    public Screen getScreen() {
        // Null is returned when the current node's visual container bean is not a Screen.
        VisualContainerBean bean = editor.getCurrentNode().getVisualContainer().getBean();
        return bean instanceof Screen ? (Screen)bean : null;
    }

    /**
     * From here on the design-time answers are fixed: lifecycle calls do nothing, form variables
     * are never stored, and text is returned unreplaced.
     */
    public void resetFormComponents() {
    }

    public void reinitializeFormComponents() {
    }

    public boolean saveFormComponents() {
        return true;
    }

    public void makeParentGroupVisible(FormComponent component) {    
    }

    public void bindTextWithVariables(String text, JComponent editorPane) {
    }

    public void setFormVariable(String key, Object value) {
    }

    public Object getFormVariable(String key) {
        return null;
    }

    public Set<String> getFormVariableNames() {
        return Collections.emptySet();
    }

    public String replaceFormVariables(String text, ReplacementMode mode, VariableErrorHandlingDescriptor variableErrorHandlingDescriptor) {
        return text;
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean handleConsole(Console console) {
        return false;
    }

    public void fireDesignTimeChanged() {
        // Each call sends one ChangeEvent, with this environment as its source, to every listener
        // still registered.
        ChangeEvent changeEvent = new ChangeEvent(this);
        for (ChangeListener changeListener : designTimeListeners.keySet()) {
            changeListener.stateChanged(changeEvent);
        }
    }

    private List<FormComponentConfig> getComponentConfigs() {
        return findComponentConfigs(null);
    }

    private List<FormComponentConfig> findComponentConfigs(Class<?> componentClazz) {
        final List<FormComponentConfig> componentConfigs = new ArrayList<>();
        collectComponentConfigs(getRootConfigs(), componentConfigs, componentClazz);
        return componentConfigs;
    }

    private List<BeanConfig> getRootConfigs() {
        // Called on every lookup, so any editing in progress is stopped before the configs are
        // read.
        editor.stopEditing();
        return editor.getChildConfigs(editor.getConfig().getRootConfig(),
                BeanConfig.class);
    }

    private void collectComponentConfigs(List<BeanConfig> configs, List<FormComponentConfig> componentConfigs, Class<?> componentClazz) {
        for (BeanConfig config : configs) {
            // A class filter compares getClass() exactly, so subclasses of the requested class are
            // not collected. A group config is searched recursively, and anything else is skipped.
            if (config instanceof FormComponentConfig && (componentClazz == null || ((FormComponentConfig) config).getOrInstantiateBean().getClass() == componentClazz)) {
                componentConfigs.add((FormComponentConfig) config);
            } else if (config instanceof GroupConfig) {
                collectComponentConfigs(((GroupConfig) config).getBeanConfigs(), componentConfigs, componentClazz);
            }
        }
    }

}

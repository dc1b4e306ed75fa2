/*
 * Adds editable properties for an ExternalParametrization to the form editor's property list. A
 * top-level boolean property switches parametrization on, and it gets two children: a name and a
 * property selection mode. The mode in turn gets a child holding the selected property names,
 * shown only when the mode uses a property list. Every property reads and writes the
 * parametrization object directly through its getters and setters, so edits reach that object at
 * once.
 */
package com.install4j.gui.views.installer.formcomponents;

import com.install4j.config.beans.ExternalParametrization;
import com.install4j.config.beans.ParametrizationMode;
import com.install4j.gui.views.installer.editor.ConfigTree;
import com.install4j.gui.views.installer.editor.EditorProperty;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExternalParametrizationProperties {

    /**
     * Public keys for the switch, the mode and the names list; the name property's key is written
     * inline in addNameProperty.
     */
    public static final String USE_EXTERNAL_PARAM_PROP = "__install4j$useExternalParametrization";
    public static final String MODE_PROP = "__install4j$externalParametrizationMode";
    public static final String NAMES_PROP = "__install4j$externalParametrizationPropertyNames";

    /**
     * Passed only to the top-level property's constructor; the nested properties use the
     * two-argument constructor.
     */
    private static final Integer ORDER = 100000;
    
    public static void addProperties(List<Property> props, ExternalParametrization parametrization, FormEditor editor, ConfigTree contextProvider) {
        // Both checks return before anything is added, so the caller's list stays unchanged when
        // there is no current node or no design helper.
        if (editor.getCurrentNode() == null) {
            return;
        }
        DesignHelper designHelper = editor.getCurrentNode().getNodeDescriptor().getDesignHelper();
        if (designHelper == null) {
            return;
        }
        
        EditorProperty useExternalParametrization = new EditorProperty<Boolean>(USE_EXTERNAL_PARAM_PROP, Boolean.class, ORDER) {
            @Override
            public Boolean getDefaultValue() {
                return false;
            }

            @Override
            public void setValue(Boolean value) {
                parametrization.setUseExternalParametrization(value);
            }

            @Override
            public Boolean getValue() {
                return parametrization.isUseExternalParametrization();
            }
        };
        useExternalParametrization.setCategory("Configuration");
        useExternalParametrization.setDisplayName(designHelper.getParametrizationDisplayName());
        useExternalParametrization.setDescription(designHelper.getParametrizationDescription());
        // Only the switch goes into props directly; the name and mode are attached below it as
        // children.
        props.add(useExternalParametrization);

        addNameProperty(designHelper, parametrization, useExternalParametrization);
        
        addModeProperty(parametrization, useExternalParametrization, contextProvider);
    }

    private static void addNameProperty(DesignHelper designHelper, ExternalParametrization parametrization, Property useExternalParametrization) {
        EditorProperty nameProperty = new EditorProperty<String>("__install4j$externalParametrizationName", String.class) {
            @Override
            public String getDefaultValue() {
                return "";
            }

            @Override
            public void setValue(String value) {
                parametrization.setName(value);
            }

            @Override
            public String getValue() {
                return parametrization.getName();
            }
        };
        nameProperty.setDisplayName(designHelper.getNameDisplayName());
        nameProperty.setDescription(designHelper.getNameDescription());
        useExternalParametrization.addChild(nameProperty);
    }

    private static void addModeProperty(ExternalParametrization parametrization, Property useExternalParametrization, ConfigTree contextProvider) {
        EditorContext editorContext = contextProvider.getEditorContext(ParametrizationMode.class);

        EditorProperty mode = new EditorProperty<ParametrizationMode>(MODE_PROP, ParametrizationMode.class) {
            @Override
            public ParametrizationMode getDefaultValue() {
                return ExternalParametrization.DEFAULT_MODE;
            }

            @Override
            public void setValue(ParametrizationMode value) {
                parametrization.setMode(value);
            }

            @Override
            public ParametrizationMode getValue() {
                return parametrization.getMode();
            }
        };
        mode.setEditorContext(editorContext);
        mode.setDisplayName("Property selection mode");
        mode.setDescription("Determines what properties are included. Apart from selecting all properties, you can include or exclude a list of properties.");
        useExternalParametrization.addChild(mode);

        addPropertyNamesProperty(parametrization, mode);
    }

    private static void addPropertyNamesProperty(ExternalParametrization parametrization, Property mode) {
        EditorProperty<String[]> propertyNames = new EditorProperty<String[]>(NAMES_PROP, String[].class) {
            @Override
            public String[] getDefaultValue() {
                // The default is rebuilt from getDefaultPropertyNames on each call and converted
                // to an array, the same way as the current value.
                return toArray(parametrization.getDefaultPropertyNames());
            }

            @Override
            public void setValue(String[] value) {
                // The array is copied into a new ArrayList, so the stored list is resizable and
                // independent of the array handed in.
                parametrization.setPropertyNames(new ArrayList<>(Arrays.asList(value)));
            }

            @Override
            public String[] getValue() {
                return toArray(parametrization.getPropertyNames());
            }

            private String[] toArray(List<String> list) {
                // Passing a zero-length array lets toArray allocate a String array of the list's
                // exact size; an empty list yields an empty array.
                return list.toArray(new String[0]);
            }
        };
        propertyNames.setDisplayName("Selected properties");
        propertyNames.setDescription("The selected properties that should be included or excluded.");
        propertyNames.setEditorName("properties");
        mode.addChild(propertyNames);

        // parentValue is cast to ParametrizationMode, which matches the names property being a
        // child of the mode property. The list is shown only when the chosen mode reports
        // isPropertyListUsed, as for including or excluding listed properties rather than
        // selecting all.
        propertyNames.setVisibilityCondition((bean, parentValue) -> ((ParametrizationMode) parentValue).isPropertyListUsed());
    }
}

/*
 * Bean info base for groups that hold form components. It fixes the content type to
 * BeanType.FORM_COMPONENT and registers a visibility script in the Initialization category, plus
 * insets and anchor in the Layout category. The two category helpers are protected so that
 * subclasses, such as the layout manager group bean info, can tag their own descriptors the same
 * way.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.welneria.internal.annotations.UiText;
import com.install4j.api.beaninfo.Install4JPropertyDescriptor;
import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.api.beaninfo.ScriptPropertyDescriptor;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.config.beans.BeanType;
import com.install4j.runtime.beans.groups.FormComponentGroup;

public class FormComponentGroupBeanInfo extends GroupBeanInfo {
    /**
     * Public so other code can refer to the same category names that the helpers below assign.
     */
    public static final String CATEGORY_INITIALIZATION = "Initialization";
    public static final String CATEGORY_LAYOUT = "Layout";

    private static final String VISIBILITY_SCRIPT_PROPERTY = "visibilityScript";

    private static final String INSETS_PROPERTY = "insets";
    private static final String ANCHOR_PROPERTY = "anchor";

    public FormComponentGroupBeanInfo(String displayName, @UiText String iconName, Class<? extends FormComponentGroup> beanClass) {
        super(displayName, iconName, beanClass, BeanType.FORM_COMPONENT);
        // The visibility script must return boolean and receives a single FormEnvironment
        // parameter named formEnvironment.
        addPropertyDescriptor(categoryInitialization(ScriptPropertyDescriptor.create(VISIBILITY_SCRIPT_PROPERTY, getBeanClass(), "Visibility script",
                "A script that determines whether form components in the group (and all descendant components in nested groups) will be visible or not. This works for both GUI and console modes. In GUI mode, the script will be invoked each time just before the form components are initialized. Visibility scripts of nested form components can further hide single form components, but they cannot show them if a parent layout group is already hidden.",
                boolean.class, new ScriptParameter[]{new ScriptParameter("formEnvironment", FormEnvironment.class)})));

        addPropertyDescriptor(categoryLayout(Install4JPropertyDescriptor.create(INSETS_PROPERTY, getBeanClass(), "Insets",
                "The insets around the entire group. The format is top;left;bottom;right, use the drop-down button at the right side to show the insets editor.")));
        addPropertyDescriptor(categoryLayout(Install4JPropertyDescriptor.create(ANCHOR_PROPERTY, getBeanClass(), "Anchor",
                "The position in the available space where the group is anchored in the layout. This is only relevant if the group takes less space than the cell that is created by the surroundings.")));
    }

    /**
     * Mutates the passed descriptor in place and returns it, which lets the create call be nested
     * directly inside addPropertyDescriptor.
     */
    protected Install4JPropertyDescriptor categoryInitialization(Install4JPropertyDescriptor propertyDescriptor) {
        propertyDescriptor.setPropertyCategory(CATEGORY_INITIALIZATION);
        return propertyDescriptor;
    }

    /**
     * Same in-place pattern as categoryInitialization, but assigning CATEGORY_LAYOUT; the layout
     * manager subclass reuses it for cell spacing.
     */
    protected Install4JPropertyDescriptor categoryLayout(Install4JPropertyDescriptor propertyDescriptor) {
        propertyDescriptor.setPropertyCategory(CATEGORY_LAYOUT);
        return propertyDescriptor;
    }
}

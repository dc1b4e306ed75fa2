/*
 * Lists each config type with a plural display name and the fully qualified names of the bean
 * classes offered for it. The constructor turns the class literals into names once, and
 * getClassNames hands out a clone so callers cannot change the array held by an enum constant.
 */
package com.install4j.config.beans;

import com.install4j.runtime.beans.actions.control.RunScriptAction;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.beans.groups.ActionGroup;
import com.install4j.runtime.beans.groups.HorizontalFormComponentGroup;
import com.install4j.runtime.beans.groups.ScreenGroup;
import com.install4j.runtime.beans.groups.VerticalFormComponentGroup;
import com.install4j.runtime.beans.screens.FormScreen;
import com.install4j.runtime.beans.styles.FormStyle;

/**
 * The kinds of installer configs, each with the bean classes that can be added as that kind.
 */
public enum ConfigType {
    APPLICATION("Applications", InstallerApplication.class, CustomApplication.class),
    SCREEN("Screens", FormScreen.class),
    ACTION("Actions", RunScriptAction.class),
    FORM_COMPONENT("Form components", TextfieldComponent.class),
    /**
     * GROUP is the only type with four bean classes, and the order of the arguments is the order
     * getClassNames returns.
     */
    GROUP("Groups", ScreenGroup.class, ActionGroup.class, VerticalFormComponentGroup.class, HorizontalFormComponentGroup.class),
    STYLE("Styles", FormStyle.class);

    private final String displayName;
    private final String[] classNames;

    ConfigType(String displayName, Class<?>... beanClasses) {
        this.displayName = displayName;
        classNames = new String[beanClasses.length];
        for (int i = 0; i < beanClasses.length; i++) {
            // Class.getName gives the binary name, so a nested class would appear with '$', such
            // as Outer$Inner.
            classNames[i] = beanClasses[i].getName();
        }
    }

    /**
     * Plural, as used for headings, e.g. "Screens".
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * A fresh copy on each call.
     */
    public String[] getClassNames() {
        return classNames.clone();
    }
}

/*
 * Adds the control-flow properties shared by group bean infos: a condition expression that can
 * skip the whole group, and a loop switch. The loop switch has four child settings: index start,
 * index step, loop expression and index variable name. Subclasses supply the bean type name and
 * the activation phrase, and both are spliced into the help texts. The group type is handed on to
 * GroupBeanInfo unchanged. The two top-level properties go into the Control Flow category, while
 * the four loop settings are attached to the loop property through BeanInfoUtil.withParent.
 */
package com.install4j.gui.views.installer.beaninfos.groups;

import com.welneria.internal.annotations.UiText;
import com.install4j.api.beaninfo.Install4JPropertyDescriptor;
import com.install4j.api.beaninfo.ScriptParameter;
import com.install4j.api.beaninfo.ScriptPropertyDescriptor;
import com.install4j.config.beans.BeanType;
import com.install4j.gui.views.installer.beaninfos.util.BeanInfoUtil;
import com.install4j.runtime.beans.groups.ControlFlowGroup;

public abstract class ControlFlowGroupBeanInfo extends GroupBeanInfo {
    private static final String CONDITION_EXPRESSION_PROPERTY = "conditionExpression";
    private static final String LOOP_EXPRESSION_PROPERTY = "loopExpression";
    private static final String LOOP_PROPERTY = "loop";
    private static final String LOOP_INDEX_START_PROPERTY = "loopIndexStart";
    private static final String LOOP_INDEX_STEP_PROPERTY = "loopIndexStep";
    private static final String LOOP_INDEX_VARIABLE_NAME_PROPERTY = "loopIndexVariableName";

    /**
     * Called from this class's constructor, so an override runs before the subclass's own fields
     * are initialized and must not depend on them. The result is inserted into several help texts.
     */
    protected abstract String getBeanTypeName();
    /**
     * Joined after the bean type name in the condition help text: with "screen" and "is shown" the
     * sentence reads "evaluated just before the screen is shown".
     */
    protected abstract String getActivationExpression();

    protected ControlFlowGroupBeanInfo(String displayName, @UiText String iconName, Class<? extends ControlFlowGroup> beanClass, BeanType groupType) {
        super(displayName, iconName, beanClass, groupType);

        // displayName is lower-cased here and again in the loop expression text, so a null display
        // name throws during construction. This script is declared to return boolean and takes no
        // parameters.
        addPropertyDescriptor(
                categoryControlFlow(ScriptPropertyDescriptor.create(CONDITION_EXPRESSION_PROPERTY, getBeanClass(), "Condition expression",
                        "This expression is evaluated just before the " + getBeanTypeName() + " " + getActivationExpression() + ". If the expression or script returns <tt>false</tt>, the entire " + displayName.toLowerCase() + " will be skipped.", boolean.class, null))
        );
        addPropertyDescriptor(
                categoryControlFlow(Install4JPropertyDescriptor.create(LOOP_PROPERTY, getBeanClass(), "Loop",
                        "If selected, the " + getBeanTypeName() + " group will be looped. With the child properties you can set an expression that terminates the loop and configure a loop index that is available inside the loop.<p><b>Note:</b> If actions should be repeated in a loop, their \"Can be executed multiple times\" property has to be selected. If form components in a screen should be re-initialized on each loop, their \"Reset initialization on previous\" property has to be selected.</p>"))
        );
        addPropertyDescriptor(
                BeanInfoUtil.withParent(LOOP_PROPERTY, Install4JPropertyDescriptor.create(LOOP_INDEX_START_PROPERTY, getBeanClass(), "Loop index start value",
                        "The start value for the loop index variable that is passed to the \"Loop expression\""))
        );
        addPropertyDescriptor(
                BeanInfoUtil.withParent(LOOP_PROPERTY, Install4JPropertyDescriptor.create(LOOP_INDEX_STEP_PROPERTY, getBeanClass(), "Loop index step",
                        "The step for the loop index variable that is passed to the \"Loop expression\". At the end of each loop," +
                                " this step is added to the loop index. It is added before the \"Loop expression\" is evaluated. To decrement," +
                                " specify a negative value."))
        );
        // Unlike the condition expression, this script is declared with one int parameter named
        // index, which the loop index settings above feed.
        addPropertyDescriptor(
                BeanInfoUtil.withParent(LOOP_PROPERTY, ScriptPropertyDescriptor.create(LOOP_EXPRESSION_PROPERTY, getBeanClass(), "Loop expression",
                        "This expression is evaluated when the end of the " + displayName.toLowerCase() + " is reached. If it returns <tt>true</tt>, all " + getBeanTypeName() + "s will be repeated. If you leave the expression empty, no loop will be performed.", boolean.class, new ScriptParameter[]{new ScriptParameter("index", int.class)}))
        );
        addPropertyDescriptor(
                BeanInfoUtil.withParent(LOOP_PROPERTY, Install4JPropertyDescriptor.create(LOOP_INDEX_VARIABLE_NAME_PROPERTY, getBeanClass(),
                        "Loop index variable name", "If you want to use the loop index in a " + getBeanTypeName() + " that is contained in the group, you can optionally save the value to an installer variable. Specify the variable name to which the value should be saved as a <tt>java.lang.Integer</tt>.", "variableName").setVariableValueClass(Integer.class))
        );
    }

    /**
     * Sets the category on the given descriptor and returns the same instance, so it can wrap a
     * create call inline. It is applied only to the condition and loop properties, not to the loop
     * children.
     */
    protected Install4JPropertyDescriptor categoryControlFlow(Install4JPropertyDescriptor propertyDescriptor) {
        propertyDescriptor.setPropertyCategory("Control Flow");
        return propertyDescriptor;
    }
}

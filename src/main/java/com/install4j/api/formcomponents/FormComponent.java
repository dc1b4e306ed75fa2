package com.install4j.api.formcomponents;

import javax.swing.JComponent;

/**
 * A component on a form screen.
 */
public interface FormComponent {
    /**
     * Creates the Swing component shown for this form component.
     */
    JComponent createComponent();

    /**
     * Hands the component the environment of the form it is on: in the form editor, the
     * design-time one. Not named as a setter, so it is no bean property.
     */
    default void initFormEnvironment(FormEnvironment formEnvironment) {
    }
}

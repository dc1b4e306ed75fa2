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
}

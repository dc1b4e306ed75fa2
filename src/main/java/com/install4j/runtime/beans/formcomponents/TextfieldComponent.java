/*
 * Holds a label text and an initial text as bean properties and builds a Swing panel from them in
 * createComponent; each call builds a new panel that takes the current values, so later setter
 * calls do not change a panel already built.
 */
package com.install4j.runtime.beans.formcomponents;

import com.install4j.api.formcomponents.FormComponent;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A labelled single-line text field.
 */
public class TextfieldComponent implements FormComponent, Serializable {
    private String labelText = "Text:";
    private String initialText = "";

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getInitialText() {
        return initialText;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    @Override
    public JComponent createComponent() {
        // "insets 0" leaves no margin around the row; the first column sizes to the label and the
        // second takes all extra width.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow]"));
        // Not opaque, so the background of the containing form shows through.
        panel.setOpaque(false);
        panel.add(new JLabel(labelText));
        // The 20 columns set the field's preferred width, and growx stretches it across the
        // growing column.
        panel.add(new JTextField(initialText, 20), "growx");
        return panel;
    }
}

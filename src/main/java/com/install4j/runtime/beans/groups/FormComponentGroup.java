/*
 * Adds a visibility script, insets and an anchor to the group base; they default to an empty
 * script, zero insets and the north-west corner.
 */
package com.install4j.runtime.beans.groups;

import com.install4j.api.beans.Anchor;

import java.awt.Insets;

/**
 * A group of form components on a form.
 */
public abstract class FormComponentGroup extends Group {
    private String visibilityScript = "";
    private Insets insets = new Insets(0, 0, 0, 0);
    private Anchor anchor = Anchor.NORTHWEST;

    public String getVisibilityScript() {
        return visibilityScript;
    }

    public void setVisibilityScript(String visibilityScript) {
        this.visibilityScript = visibilityScript;
    }

    public Insets getInsets() {
        return insets;
    }

    /**
     * The Insets object is kept as given and returned as the same instance.
     */
    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }
}

package com.welneria.internal.license;

import java.util.Map;

import javax.swing.JPanel;

/**
 * The page of an activation wizard: it shows the licence in force and applies the user's entries.
 */
public abstract class WizardPanel extends JPanel {
    /**
     * Fills the controls from the licence in force.
     */
    public abstract void initValues();

    /**
     * Applies the entries; false (after telling the user why) if the licence was refused.
     */
    public abstract boolean commit();

    /**
     * Puts the values named in texts and links (product, version, edition, ...) into the map.
     */
    public abstract void fillReplacements(Map<String, String> replacements);
}

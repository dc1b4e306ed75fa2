/*
 * Supplies the Unix-style values, /opt as the standard base directory and / as the path separator,
 * that CustomBaseDirectoryPanel splices into its directory help text.
 */
package com.install4j.gui.views.jre;

import com.install4j.gui.views.media.MediaWizard;

import org.intellij.lang.annotations.Language;

public abstract class AbstractBaseDirectoryPanel extends CustomBaseDirectoryPanel {
    protected AbstractBaseDirectoryPanel(MediaWizard wizard) {
        super(wizard);
    }

    @Override
    @Language("HTML")
    protected String getStandardBaseDir() {
        return "/opt";
    }

    @Override
    @Language("HTML")
    protected String getPathSeparator() {
        return "/";
    }
}

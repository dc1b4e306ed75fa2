package com.welneria.common.editor.settings;

import java.io.File;

/**
 * A JDK known to the editor, for example for code completion against its classes.
 */
public interface JdkDefinition {
    String getName();

    File getJavaHome();
}

package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.gui.components.entry.EntryDialog
import com.melmedor.gui.screens.JavaScreen

/**
 * Class path variant of PathSelector. Each asDialog call builds a new ClassPathEntryDialog, and
 * the entries are typed CLASSPATH.
 */
class ClassPathSelector(javaScreen: JavaScreen) : PathSelector(javaScreen) {
    override fun createEntryDialog(): PathEntryDialog {
        return ClassPathEntryDialog(this)
    }

    override fun asDialog(): EntryDialog {
        return createEntryDialog()
    }

    override fun getType(): ClasspathEntryType {
        return ClasspathEntryType.CLASSPATH
    }

    override fun getEntryLabel(plural: Boolean): String {
        return if (plural) "class path entries" else "class path entry"
    }
}

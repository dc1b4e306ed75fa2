package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.gui.components.entry.EntryDialog
import com.melmedor.gui.screens.JavaScreen

/**
 * Module path variant of PathSelector. Each asDialog call builds a new ModulePathEntryDialog and
 * never returns null, and the entries are typed MODULE.
 */
class ModulePathSelector(javaScreen: JavaScreen) : PathSelector(javaScreen) {
    override fun createEntryDialog(): PathEntryDialog {
        return ModulePathEntryDialog(this)
    }

    override fun asDialog(): EntryDialog? {
        return createEntryDialog()
    }

    override fun getType(): ClasspathEntryType {
        return ClasspathEntryType.MODULE
    }

    override fun getEntryLabel(plural: Boolean): String {
        return if (plural) "module path entries" else "module path entry"
    }
}

package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.wizard.artifact.ArtifactEntryScreen as PathSelector
import com.melmedor.wizard.artifact.ArtifactPathEntryDialog as PathEntryDialog
import com.melmedor.wizard.steps.JavaStep as JavaScreen

/**
 * Module path variant of PathSelector. Each createDialog call builds a new ModulePathEntryDialog and
 * never returns null, and the entries are typed MODULE.
 */
class ModulePathSelector(javaScreen: JavaScreen) : PathSelector(javaScreen) {
    override fun createEntryDialog(): PathEntryDialog {
        return ModulePathEntryDialog(this)
    }

    override fun createDialog(): PathEntryDialog {
        return createEntryDialog()
    }

    override val artifactMode: ClasspathEntryType
        get() = ClasspathEntryType.MODULE

    override fun getItemName(plural: Boolean): String {
        return if (plural) "module path entries" else "module path entry"
    }
}

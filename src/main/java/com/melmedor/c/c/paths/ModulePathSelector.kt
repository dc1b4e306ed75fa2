package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.wizard.artifact.ArtifactEntryScreen
import com.melmedor.wizard.artifact.ArtifactPathEntryDialog
import com.melmedor.wizard.steps.JavaStep

/**
 * Module path variant of ArtifactEntryScreen. Each createDialog call builds a new ModulePathEntryDialog and
 * never returns null, and the entries are typed MODULE.
 */
class ModulePathSelector(javaStep: JavaStep) : ArtifactEntryScreen(javaStep) {
    override fun createEntryDialog(): ArtifactPathEntryDialog {
        return ModulePathEntryDialog(this)
    }

    override fun createDialog(): ArtifactPathEntryDialog {
        return createEntryDialog()
    }

    override val artifactMode: ClasspathEntryType
        get() = ClasspathEntryType.MODULE

    override fun getItemName(plural: Boolean): String {
        return if (plural) "module path entries" else "module path entry"
    }
}

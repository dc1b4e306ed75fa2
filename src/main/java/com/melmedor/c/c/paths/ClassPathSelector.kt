package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.wizard.artifact.ArtifactEntryScreen
import com.melmedor.wizard.artifact.ArtifactPathEntryDialog
import com.melmedor.wizard.steps.JavaStep

/**
 * Class path variant of ArtifactEntryScreen. Each createDialog call builds a new ClassPathEntryDialog, and
 * the entries are typed CLASSPATH.
 */
class ClassPathSelector(javaStep: JavaStep) : ArtifactEntryScreen(javaStep) {
    override fun createEntryDialog(): ArtifactPathEntryDialog {
        return ClassPathEntryDialog(this)
    }

    override fun createDialog(): ArtifactPathEntryDialog {
        return createEntryDialog()
    }

    override val artifactMode: ClasspathEntryType
        get() = ClasspathEntryType.CLASSPATH

    override fun getItemName(plural: Boolean): String {
        return if (plural) "class path entries" else "class path entry"
    }
}

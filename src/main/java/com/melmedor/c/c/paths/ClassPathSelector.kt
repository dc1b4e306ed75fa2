package com.melmedor.c.c.paths

import com.melmedor.config.ClasspathEntryType
import com.melmedor.wizard.artifact.ArtifactEntryScreen as PathSelector
import com.melmedor.wizard.artifact.ArtifactPathEntryDialog as PathEntryDialog
import com.melmedor.wizard.steps.JavaStep as JavaScreen

/**
 * Class path variant of PathSelector. Each createDialog call builds a new ClassPathEntryDialog, and
 * the entries are typed CLASSPATH.
 */
class ClassPathSelector(javaScreen: JavaScreen) : PathSelector(javaScreen) {
    override fun createEntryDialog(): PathEntryDialog {
        return ClassPathEntryDialog(this)
    }

    override fun createDialog(): PathEntryDialog {
        return createEntryDialog()
    }

    override val artifactMode: ClasspathEntryType
        get() = ClasspathEntryType.CLASSPATH

    override fun getItemName(plural: Boolean): String {
        return if (plural) "class path entries" else "class path entry"
    }
}

package com.melmedor.c.c.paths

import com.melmedor.wizard.artifact.ArtifactPathEntryDialog as PathEntryDialog
import com.melmedor.wizard.artifact.ArtifactEntryKind as ClassPathEntryKind

/**
 * Offers every ClassPathEntryKind, under the title "Define Class Path Entry".
 */
class ClassPathEntryDialog(classPathSelector: ClassPathSelector) :
    PathEntryDialog(classPathSelector) {
    override fun getEntryTypes(): List<ClassPathEntryKind> {
        return ClassPathEntryKind.values().asList()
    }

    override fun getDialogTitle(): String {
        return "Define Class Path Entry"
    }
}

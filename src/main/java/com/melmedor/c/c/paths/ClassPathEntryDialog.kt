/*
 * Specializes ArtifactPathEntryDialog for a ClassPathSelector by overriding both the entry kinds
 * it lists and its title.
 */
package com.melmedor.c.c.paths

import com.melmedor.wizard.artifact.ArtifactPathEntryDialog
import com.melmedor.wizard.artifact.ArtifactEntryKind

/**
 * Offers every ArtifactEntryKind, under the title "Define Class Path Entry".
 */
class ClassPathEntryDialog(classPathSelector: ClassPathSelector) :
    ArtifactPathEntryDialog(classPathSelector) {
    override fun getEntryTypes(): List<ArtifactEntryKind> {
        // values() yields the constants in declaration order, which this list keeps.
        return ArtifactEntryKind.values().asList()
    }

    override fun getDialogTitle(): String {
        return "Define Class Path Entry"
    }
}

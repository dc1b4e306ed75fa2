/*
 * Specializes ArtifactPathEntryDialog for a ModulePathSelector, overriding only the entry kinds it
 * lists.
 */
package com.melmedor.c.c.paths

import com.melmedor.wizard.artifact.ArtifactPathEntryDialog
import com.melmedor.wizard.artifact.ScreenEntryKind

/**
 * Offers every ScreenEntryKind; the title comes from ArtifactPathEntryDialog.
 */
class ModulePathEntryDialog(modulePathSelector: ModulePathSelector) :
    ArtifactPathEntryDialog(modulePathSelector) {
    override fun getEntryTypes(): List<ScreenEntryKind> {
        // Each call builds a fresh list from values(), in declaration order.
        return ScreenEntryKind.values().asList()
    }
}

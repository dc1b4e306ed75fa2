package com.melmedor.c.c.paths

import com.melmedor.wizard.artifact.ArtifactPathEntryDialog as PathEntryDialog
import com.melmedor.wizard.artifact.ScreenEntryKind as ModulePathEntryKind

/**
 * Offers every ModulePathEntryKind; the title comes from PathEntryDialog.
 */
class ModulePathEntryDialog(modulePathSelector: ModulePathSelector) :
    PathEntryDialog(modulePathSelector) {
    override fun getEntryTypes(): List<ModulePathEntryKind> {
        return ModulePathEntryKind.values().asList()
    }
}

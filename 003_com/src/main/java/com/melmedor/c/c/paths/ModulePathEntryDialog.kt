package com.melmedor.c.c.paths

/**
 * Offers every ModulePathEntryKind; the title comes from PathEntryDialog.
 */
class ModulePathEntryDialog(modulePathSelector: ModulePathSelector) :
    PathEntryDialog(modulePathSelector) {
    override fun getValues(): List<ModulePathEntryKind> {
        return ModulePathEntryKind.values().asList()
    }
}

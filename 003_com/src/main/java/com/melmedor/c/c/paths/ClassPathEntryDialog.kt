package com.melmedor.c.c.paths

/**
 * Offers every ClassPathEntryKind, under the title "Define Class Path Entry".
 */
class ClassPathEntryDialog(classPathSelector: ClassPathSelector) :
    PathEntryDialog(classPathSelector) {
    override fun getValues(): List<ClassPathEntryKind> {
        return ClassPathEntryKind.values().asList()
    }

    override fun getDialogTitle(): String {
        return "Define Class Path Entry"
    }
}

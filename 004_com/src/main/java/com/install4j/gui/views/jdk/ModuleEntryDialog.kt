package com.install4j.gui.views.jdk

import com.melmedor.gui.common.TextFieldWrapper
import com.melmedor.gui.common.entries.EntryDialogBase
import javax.swing.SwingUtilities

/**
 * The dialog is parented to the window holding the selector.
 */
class ModuleEntryDialog(moduleSelector: ModuleSelector, textFieldWrapper: TextFieldWrapper, configProvider: ProviderNode) : EntryDialogBase(SwingUtilities.getWindowAncestor(moduleSelector), textFieldWrapper, configProvider) {

    init {
        setupDialog()
    }

    override fun getModuleEntries(): List<ModuleSourceType> {
        // Every module source type is offered as an entry.
        return ModuleSourceType.values().asList()
    }

    override fun getSortOrder(): Int {
        return -500
    }

    override fun getDialogTitle(): String {
        return "Define Module Entry"
    }
}

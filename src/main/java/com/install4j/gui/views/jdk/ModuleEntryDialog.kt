/*
 * Dialog for defining one module entry that offers every ModuleSourceType as an entry type. It
 * uses the window containing the given selector component as its owner and builds itself through
 * setupDialog in init.
 */
package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigProvider
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.components.TextFieldWrapper
import javax.swing.JComponent
import javax.swing.SwingUtilities

class ModuleEntryDialog(moduleSelector: JComponent, textFieldWrapper: TextFieldWrapper, configProvider: ConfigProvider) : EntryDialog(SwingUtilities.getWindowAncestor(moduleSelector), textFieldWrapper, configProvider) {

    init {
        setupDialog()
    }

    override fun getEntryTypes(): List<ModuleSourceType> {
        return ModuleSourceType.values().asList()
    }

    override fun getDialogWidth(): Int {
        return -500
    }

    override fun getDialogTitle(): String {
        return "Define Module Entry"
    }
}

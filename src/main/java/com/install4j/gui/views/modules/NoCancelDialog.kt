/*
 * A list selection dialog that hides its cancel button and turns off help, keeping OK enabled
 * whatever the selection, so the dialog is closed through OK.
 */
package com.install4j.gui.views.modules

import com.welneria.internal.gui.ListSelectionDialog
import java.awt.Window

class NoCancelDialog(
        private val capturedList: List<String>,
        parentWindow: Window,
        elements: List<String>,
        title: String,
        message: String,
        width: Int,
        height: Int
) : ListSelectionDialog<String>(parentWindow, elements, title, message, width, height) {

    override fun isHelpEnabled(): Boolean = false

    override fun isOkEnabled(): Boolean = true

    init {
        cancelButton.isVisible = false
    }

}

/*
 * Asks the user, through a question dialog with Proceed and Cancel options, whether a JDK that is
 * not yet downloaded should be fetched now, and turns the chosen option into a Boolean.
 */
package com.install4j.jdk

import com.welneria.internal.gui.DialogOption
import com.welneria.internal.gui.GuiUtil
import com.install4j.DialogUtil

import java.awt.Component
import java.awt.Window
import java.util.concurrent.Callable
import javax.swing.JOptionPane

fun confirmDownload(window: Window?): Boolean {
    return showDownloadPrompt(window)
}

// Asks on the event dispatch thread whether the JDK should be downloaded now
private fun showDownloadPrompt(window: Window? = null): Boolean {
    return GuiUtil.invokeOnEDT(Callable {
        // If no window is passed, the dialog is parented to the current parent window instead.
        val parentComponent: Component = window ?: GuiUtil.getCurrentParentWindow()
        DialogUtil.showOptionDialog(
            parentComponent,
            "Download required",
            "The selected JDK has not been downloaded yet. Do you want to download it now?",
            DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE
        ).toBoolean()
    })
}

/*
 * Asks on the Swing event thread whether a JDK that has not been downloaded should be downloaded
 * now, and returns the chosen dialog option converted to a boolean.
 */
package com.install4j.jdk

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.DialogOption
import com.install4j.DialogUtil
import java.awt.Window
import java.util.concurrent.Callable
import javax.swing.JOptionPane

/**
 * Without a window, the dialog's parent is GuiUtil's current parent window.
 */
private fun showDownloadPrompt(window: Window? = null): Boolean = GuiUtil.invokeOnEDT(Callable {
    DialogUtil.showOptionDialog(
        window ?: GuiUtil.getCurrentParentWindow(),
        "Download required",
        "The selected JDK has not been downloaded yet. Do you want to download it now?",
        DialogOption.PROCEED,
        DialogOption.CANCEL,
        JOptionPane.QUESTION_MESSAGE
    ).toBoolean()
})

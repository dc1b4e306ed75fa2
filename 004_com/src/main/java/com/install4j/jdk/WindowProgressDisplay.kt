package com.install4j.jdk

import com.welneria.internal.gui.ProgressDialog
import java.awt.Window
import java.util.concurrent.Callable

open class WindowProgressDisplay(parentWindow: Window) : ProgressDialog.WindowDisplay(parentWindow), ProgressReporter {
    private var cancelRequested = false

    /**
     * Final, so subclasses cannot decouple this from cancel requests made in the progress dialog.
     */
    final override fun isAllowed(): Boolean = cancelRequested

    override fun shouldSkipPrompt(): Boolean = DownloadPrompt.confirmDownload(getParentWindow())

    override fun <T> runWithStatus(message: String, function: () -> T): T =
        ProgressDialog.runWithProgress(message, getParentWindow(), Callable {
            // The cancel handler is registered inside the task before function runs, so a cancel
            // during function sets cancelRequested.
            ProgressDialog.onCancel(getParentWindow()) {
                cancelRequested = true
            }
            function()
        })

    override fun runTask(callback: () -> Unit) {
        // The callback is run when the dialog of the parent window is cancelled, not when the task
        // finishes.
        ProgressDialog.addCancelCallback(getParentWindow(), CallbackRunnable(callback))
    }

    override fun logMessage(message: String, messageKey: String) {
    }

    private class CallbackRunnable(private val callback: () -> Unit) : Runnable {
        override fun run() {
            callback()
        }
    }
}

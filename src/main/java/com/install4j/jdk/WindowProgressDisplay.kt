package com.install4j.jdk

import com.welneria.internal.gui.ProgressRunner
import java.awt.Window
import java.util.concurrent.Callable

/**
 * Reports JDK progress through a window-based progress runner. runWithMessage runs the function
 * under a progress display and first registers a cancel handler that sets the flag isCancelled
 * reads. Cancel actions are added to the runner as Runnables, and messages are dropped.
 */
open class WindowProgressDisplay(parentWindow: Window) : ProgressRunner.WindowDisplay(parentWindow), ProgressReporter {
    private var cancelRequested = false

    final override fun isCancelled(): Boolean = cancelRequested

    override fun isInteractive(): Boolean = confirmDownload(getParentWindow())

    override fun <T> runWithMessage(message: String, function: () -> T): T =
        ProgressRunner.runWithProgress(message, getParentWindow(), Callable {
            // Registered before function runs, so a cancel made while it runs is seen by
            // isCancelled.
            ProgressRunner.onCancel(getParentWindow()) {
                cancelRequested = true
            }
            function()
        })

    override fun setCancelAction(callback: () -> Unit) {
        ProgressRunner.addCancelCallback(getParentWindow(), CallbackRunnable(callback))
    }

    override fun reportMessage(message: String, messageKey: String) {
    }

    private class CallbackRunnable(private val callback: () -> Unit) : Runnable {
        override fun run() {
            callback()
        }
    }
}

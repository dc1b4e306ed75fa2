/*
 * Wraps a ProgressPanel as a ProgressReporter that never reports cancellation, ignores cancel
 * actions and keyed messages, and asks for download confirmation without a parent window.
 */
package com.install4j.jdk

import com.welneria.internal.gui.ProgressPanel

class JdkProgressDisplay(progressDisplay: ProgressPanel) : ProgressPanel.Base(progressDisplay), ProgressReporter {
    override fun isCancelled() = false

    override fun setCancelAction(callback: () -> Unit) {}

    override fun reportMessage(message: String, messageKey: String) {}

    override fun isInteractive() = confirmDownload(null)

    override fun <T> runWithMessage(message: String, function: () -> T) =
        super<ProgressReporter>.runWithMessage(message, function)
}

package com.install4j.jdk

import com.welneria.internal.gui.ProgressPanel

class JdkProgressDisplay(progressDisplay: ProgressPanel) : ProgressPanel.Base(progressDisplay), CancelableProgress {
    /**
     * Cancellation is never reported here, so cancel callbacks are dropped rather than stored.
     */
    override fun isCanceled() = false

    override fun addCancelCallback(callback: () -> Unit) {}

    override fun confirmDownload() = showDownloadPrompt()

    override fun <T> runWithProgress(message: String, function: () -> T) =
        super<CancelableProgress>.runWithProgress(message, function)
}

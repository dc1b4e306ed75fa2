package com.install4j.jdk

import com.welneria.internal.gui.ProgressPanel

/**
 * Adapts a ProgressPanel to ProgressReporter: it is never cancelled, and cancel actions and
 * messages are ignored; confirmDownload without a parent window decides interactivity.
 */
class ProgressDisplayWrapper(progressDisplay: ProgressPanel) : ProgressPanel.Base(progressDisplay), ProgressReporter {
    override fun isInteractive(): Boolean = confirmDownload(null)
    override fun isCancelled(): Boolean = false
    override fun setCancelAction(callback: () -> Unit) {
    }

    override fun reportMessage(message: String, messageKey: String) {
    }

}

package com.install4j.jdk

import com.welneria.internal.gui.ProgressDisplay

class ProgressDisplayWrapper(progressDisplay: ProgressDisplay) : ProgressDisplay.Delegate(progressDisplay), ProgressReporter {
    /**
     * Asks DownloadPrompt without a parent window.
     */
    override fun shouldSkipPrompt(): Boolean = DownloadPrompt.confirmDownload()
    /**
     * Always reports false, whatever happens on the wrapped display.
     */
    override fun isAllowed(): Boolean = false
    override fun runTask(callback: () -> Unit) {
    }

    override fun logMessage(message: String, messageKey: String) {
    }

}

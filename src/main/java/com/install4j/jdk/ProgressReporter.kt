package com.install4j.jdk

import com.install4j.api.context.ProgressInterface

interface ProgressReporter : ProgressInterface {
    /**
     * The action runs when the user cancels, e.g. to stop a running download.
     */
    fun setCancelAction(action: () -> Unit)
    fun reportMessage(message: String, messageKey: String)

    /**
     * Whether a missing JDK may be downloaded; a reporter with a window asks the user. When false, only
     * the cache is consulted. Defaults to true, so reporters that cannot ask download without asking.
     */
    fun isInteractive(): Boolean = true

    fun isCancelled(): Boolean

    /**
     * The status message is set before the function runs and is not reset afterwards, so it stays
     * shown after a result or exception.
     */
    fun <T> runWithMessage(message: String, function: () -> T): T {
        setStatusMessage(message)
        return function()
    }
}

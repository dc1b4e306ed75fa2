package com.install4j.jdk

import com.install4j.api.context.ProgressInterface

interface ProgressReporter : ProgressInterface {
    fun runTask(task: () -> Unit)
    fun logMessage(tag: String, message: String)

    val shouldSkipPrompt: Boolean

    /**
     * Defaults to true, so implementations only override it to refuse.
     */
    val isAllowed: Boolean
        get() = true

    /**
     * The status message is set before the function runs and is not reset afterwards, so it stays
     * shown after a result or exception.
     */
    fun <T> runWithStatus(message: String, function: () -> T): T {
        statusMessage = message
        return function()
    }
}

/*
 * Prints JDK progress to standard output: each status message goes on its own line, followed by
 * one dot per percent gained.
 */
package com.install4j.jdk

import com.melmedor.BuildMessageType
import kotlin.math.max

class ConsoleProgressDisplay : DefaultJdkProgress() {
    private var printedStatus = false

    override fun setStatusMessage(message: String) {
        // The previous message and its dots are still on the current line, so a new line is
        // started first.
        if (printedStatus) {
            println()
        }
        print(message)
        System.out.flush()
        printedStatus = true
    }

    override fun setPercentCompleted(value: Int) {
        // Prints one dot per percent of increase, so 10 to 25 prints 15 dots and a decrease prints
        // none; super runs afterwards so the difference is taken against the old value.
        print(".".repeat(max(0, value - percentCompleted)))
        System.out.flush()
        super.setPercentCompleted(value)
    }

    override fun isCancelled(): Boolean = false

    override fun setCancelAction(callback: () -> Unit) {}

    override fun reportMessage(message: String, messageKey: String) {
        setStatusMessage(BuildMessageType.toWarning(message))
    }
}

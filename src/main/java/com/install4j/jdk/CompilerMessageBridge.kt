/*
 * Forwards JDK progress reports to a ProgressCallback and reads cancellation from a
 * MediaFileBuilder. Construction registers the bridge as that builder's cancel listener, and close
 * unregisters it.
 */
package com.install4j.jdk

import com.melmedor.ProgressCallback
import com.melmedor.build.CancelNotifier
import com.install4j.jdkdownload.MediaFileBuilder

class CompilerMessageBridge(private val messageSink: ProgressCallback, private val compiler: MediaFileBuilder) : DefaultJdkProgress(), CancelNotifier.Listener, AutoCloseable {
    /**
     * Holds the cancel actions added through setCancelAction, in order; runCallbacks invokes every
     * one of them.
     */
    private val callbacks = mutableListOf<() -> Unit>()

    init {
        compiler.addCancelListener(this)
    }

    /**
     * Status messages are passed with the flag false, and reportMessage ignores its key and comes
     * through here too.
     */
    override fun setStatusMessage(message: String) = messageSink.showMessage(message, false)

    override fun setPercentCompleted(value: Int) = messageSink.setProgress(value)

    override fun isCancelled() = compiler.isCanceled

    override fun setCancelAction(callback: () -> Unit) {
        callbacks += callback
    }

    override fun reportMessage(message: String, messageKey: String) = setStatusMessage(message)

    override fun runCallbacks() {
        // Callbacks are not cleared, so they run again if the build reports the cancellation more
        // than once.
        callbacks.forEach { it() }
    }

    override fun close() {
        compiler.removeCancelListener(this)
    }
}

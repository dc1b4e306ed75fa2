package com.install4j.jdk

import com.melmedor.ProgressCallback
import com.melmedor.progress.ProgressSource
import com.install4j.jdkdownload.MediaFileBuilder

class CompilerMessageBridge(private val messageSink: ProgressCallback, private val compiler: MediaFileBuilder) : DefaultJdkProgress(), ProgressSource.Listener, AutoCloseable {
    private val callbacks = mutableListOf<() -> Unit>()

    init {
        // The listener is registered on construction, and close() must run to remove it from the
        // compiler.
        compiler.addListener(this)
    }

    override fun setStatusMessage(message: String) = messageSink.showMessage(message, false)

    override fun setPercentCompleted(value: Int) = messageSink.setProgress(value)

    override fun isCancelled() = compiler.isCanceled

    override fun setCancelAction(callback: () -> Unit) {
        callbacks += callback
    }

    override fun reportMessage(message: String, messageKey: String) = setStatusMessage(message)

    override fun onFinished() {
        // Callbacks are not cleared, so they run again if onFinished fires more than once.
        callbacks.forEach { it() }
    }

    override fun close() {
        compiler.removeListener(this)
    }
}

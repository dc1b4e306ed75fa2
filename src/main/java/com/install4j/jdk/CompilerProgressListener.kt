/*
 * Passes JDK progress and warnings on to the archive listener and ties cancellation to the
 * compiler. The listener is registered in init and removed in close, so it should be closed after
 * use. Cancel callbacks are collected and later run by runCallbacks.
 */
package com.install4j.jdk

import com.melmedor.ArchiveListener
import com.melmedor.build.CancelNotifier
import com.install4j.media.Compiler

class CompilerProgressListener(private val messageSink: ArchiveListener, private val compiler: Compiler) : DefaultJdkProgress(), CancelNotifier.Listener, AutoCloseable {
    private val callbacks = mutableListOf<() -> Unit>()

    init {
        compiler.addCancelListener(this)
    }

    override fun setStatusMessage(message: String) {
        messageSink.info(message)
    }

    override fun setPercentCompleted(value: Int) {
        messageSink.setProgress(value)
    }

    override fun isCancelled(): Boolean = compiler.isCanceled()

    override fun setCancelAction(callback: () -> Unit) {
        callbacks.add(callback)
    }

    override fun runCallbacks() {
        // Runs every registered callback in the order it was added.
        callbacks.forEach { it() }
    }

    override fun close() {
        compiler.removeCancelListener(this)
    }

    override fun reportMessage(message: String, messageKey: String) {
        messageSink.warning(message, messageKey)
    }

}

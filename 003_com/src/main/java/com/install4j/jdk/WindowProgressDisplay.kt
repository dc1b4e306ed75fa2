package com.install4j.jdk

import com.welneria.internal.gui.ProgressDialogUtil
import java.awt.Window
import java.util.concurrent.Callable

class WindowProgressDisplay(parentWindow: Window) : ProgressDialogUtil.WindowBase(parentWindow), CancelableProgress {
    /**
     * The flag is never reset, so after one cancel every later run also reports canceled.
     */
    private var canceled = false

    override fun isCanceled() = canceled

    override fun confirmDownload(): Boolean = confirmDownload(getParentWindow())

    override fun <T> runWithProgress(message: String, function: () -> T) = ProgressDialogUtil.runWithProgressDialog(message, getParentWindow(), Callable {
        // The cancel handler only sets the flag, so function must poll isCanceled to stop.
        ProgressDialogUtil.setCancelHandler(getParentWindow(), Runnable { canceled = true })
        function()
    })

    override fun addCancelCallback(callback: () -> Unit) {
        ProgressDialogUtil.addCancelCallback(this.getParentWindow(), Runnable(callback))
    }
}

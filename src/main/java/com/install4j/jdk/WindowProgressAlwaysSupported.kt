package com.install4j.jdk

import java.awt.Window

/**
 * A window progress display that always reports itself as interactive, without asking to confirm
 * the download.
 */
class WindowProgressAlwaysSupported(parentWindow: Window) : WindowProgressDisplay(parentWindow) {
    override fun isInteractive(): Boolean = true
}

package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.ProgressRunner
import com.install4j.DialogUtil
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.WindowProgressDisplay
import javax.swing.JButton
import javax.swing.JOptionPane

/**
 * Gets the default JDK onto this computer: the configured release is resolved for this platform,
 * downloaded after the user agrees unless the JDK cache already holds it, and extracted into the
 * cache. The user is then told where it is and how many modules it has.
 */
abstract class JdkSourceBase : JButton("Download JDK") {
    protected abstract val defaultJdk: JdkInfo

    init {
        addActionListener {
            val jdk = defaultJdk
            if (jdk.getSourceName().isBlank()) {
                DialogUtil.showMessage(this, "No JDK release configured", "Please select a JDK release first.", JOptionPane.WARNING_MESSAGE)
            } else {
                try {
                    // null: the download was declined or canceled
                    val bundleFile = JdkResolver.resolveDefaultJdk(jdk, WindowProgressDisplay(GuiUtil.getCurrentParentWindow()))
                    if (bundleFile != null) {
                        val modules = JdkResolver.readModuleNames(bundleFile)
                        DialogUtil.showMessage(this, "JDK available", "The JDK release ${jdk.getSourceName()} is in the JDK cache:\n" +
                                bundleFile.parentFile + "\n\n" + (if (modules != null) "It has ${modules.size} modules." else "It has no jmods folder, so its modules are not listed."),
                                JOptionPane.INFORMATION_MESSAGE)
                    }
                } catch (e: ProgressRunner.CanceledException) {
                    // canceled in the progress dialog
                } catch (e: Exception) {
                    // e.g. "JDK provider with id … not found" or an unreachable provider
                    DialogUtil.showMessage(this, "Error getting the JDK", e.message ?: e.toString(), JOptionPane.ERROR_MESSAGE)
                }
            }
        }
    }
}

/*
 * A button that, when pressed, first lets the view save its state, then checks that a JDK release
 * is set, and then computes a module list and shows it in a read-only dialog. Subclasses provide
 * the JDK info and the module computation. getJdkBundleFile resolves the default JDK with a
 * progress display over the current window. A JdkLookupException thrown during the computation is
 * shown as an error message.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.ListSelectionDialog
import com.melmedor.errors.JdkLookupException
import com.install4j.DialogUtil
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.WindowProgressDisplay
import java.io.File
import javax.swing.JButton
import javax.swing.JOptionPane

abstract class ModuleListButton(title: String, val dialogTitle: String) : JButton(title) {
    protected abstract fun getJdkInfo(): JdkInfo
    protected abstract fun computeModules(): List<String>?

    protected fun getJdkBundleFile(): File? {
        return JdkResolver.resolveDefaultJdk(getJdkInfo(), WindowProgressDisplay(GuiUtil.getCurrentParentWindow()))
    }

    init {
        addActionListener {
            onChanged()
            // A blank source name means no JDK release is chosen, so a warning replaces the module
            // lookup.
            if (getJdkInfo().getSourceName().isBlank()) {
                DialogUtil.showMessage(this, "No JDK release configured",
                    "The available modules are determined from the selected JDK. Please select a JDK release first.",
                    JOptionPane.WARNING_MESSAGE)
            } else {
                showModules()
            }
        }
    }

    /**
     * Called when the button is pressed, before the JDK and the modules are read; views save
     * their state here.
     */
    protected open fun onChanged() {
    }

    protected open fun showModules() {
        try {
            // A null list ends the action without any dialog.
            val modules = computeModules() ?: return
            // An empty list gets a separate notice instead of an empty dialog.
            if (modules.isEmpty()) {
                showNonModularJdkNotice()
            } else {
                // The list cannot be selected or edited, and the cancel button is hidden, so the
                // dialog only displays modules.
                object : ListSelectionDialog<String>(GuiUtil.getCurrentParentWindow(), modules, dialogTitle,
                    "Modules for current platform if all launchers are included:", -400, 500) {
                    override fun isSelectable(): Boolean = false
                    override fun isReadOnly(): Boolean = true
                    init {
                        cancelButton.isVisible = false
                    }
                }.isVisible = true
            }
        } catch(e: JdkLookupException) {
            DialogUtil.showMessage(this, "Error determining modules", e.message, JOptionPane.ERROR_MESSAGE)
        }
    }
}

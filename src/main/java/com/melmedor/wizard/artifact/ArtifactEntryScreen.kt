/*
 * Lists a wizard step's path entries as styled rows and writes edits back into the configuration.
 * Subclasses supply artifactMode and the dialog. On every fetch, the shared entry dialog is
 * reconfigured with the screen's failOnError flag, which enables or disables the optional entry
 * kinds. modified() saves the list into the config path for artifactMode and flags the wizard as
 * changed. The nested renderer turns each entry class into a type label, a detail string and an
 * icon. A fail-on-error marker sits in front of that icon.
 */
package com.melmedor.wizard.artifact

import com.welneria.internal.gui.CompositeIcon
import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.list.ListItemRenderer
import com.welneria.internal.gui.list.StyledListRenderer
import com.melmedor.Dialogs
import com.melmedor.config.ClasspathEntryType
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.FailOnErrorEntry
import com.melmedor.config.classpath.entries.ArchiveEntry
import com.melmedor.config.classpath.entries.DirectoryEntry
import com.melmedor.config.classpath.entries.EnvVarEntry
import com.melmedor.config.classpath.entries.ScanDirectoryEntry
import com.melmedor.config.classpath.entries.VariableEntry
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryListPanel
import com.melmedor.wizard.steps.JavaStep
import com.jidesoft.swing.StyledLabelBuilder

import javax.swing.Icon
import javax.swing.JList

abstract class ArtifactEntryScreen(val javaScreen: JavaStep) : EntryListPanel<ConfigBean>(javaScreen) {
    /**
     * Passed to the dialog through addEntryTypes each time getEntryDialog is called. When it is
     * false, optional entry kinds are disabled and an optional selection is moved to ARCHIVE.
     */
    var failOnError = false
    abstract val artifactMode: ClasspathEntryType

    /**
     * This init block runs during base-class construction, before any subclass property
     * initializers. Code reached from setupList must not depend on subclass state, including a
     * backing field for artifactMode.
     */
    init {
        setupList()
    }

    protected abstract fun createDialog(): ArtifactPathEntryDialog
    override fun getEntryDialog(): EntryDialog {
        return getConfiguredDialog()
    }

    protected open fun getConfiguredDialog(): ArtifactPathEntryDialog {
        // The cast requires the base dialog to be an ArtifactPathEntryDialog. Calling
        // addEntryTypes here keeps the enabled kinds in step with failOnError every time the
        // dialog is handed out.
        val dialog = super.getEntryDialog() as ArtifactPathEntryDialog
        dialog.addEntryTypes(failOnError)
        return dialog
    }

    override fun convertEntry(entry: ConfigBean): ConfigBean {
        return entry
    }

    protected open fun createRenderer(): ArtifactEntryRenderer {
        return ArtifactEntryRenderer()
    }

    override fun getRenderer(): ListItemRenderer {
        return createRenderer()
    }

    override fun modified() {
        // Saves into the path selected by artifactMode, so each subclass writes only its own path
        // list.
        val wizard = javaScreen.wizard
        saveEntries(wizard.config.getPath(artifactMode))
        wizard.setModified(true)
    }

    class ArtifactEntryRenderer : StyledListRenderer() {
        private val iconLabel = CompositeIcon()
        protected override fun customizeStyledLabel(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
            // Swing paints a label's background only when it is opaque. Because of this line, only
            // selected rows show the selection background.
            this.isOpaque = isSelected
            val builder = StringBuilder()
            val rendererInfo = describeEntry(value)
            if (rendererInfo != null) {
                iconLabel.setIcons(getEntryIcon(value), rendererInfo.icon)
                setIcon(iconLabel)
                builder.append(rendererInfo.type)
                // The detail is escaped and wrapped in bold markup. For example, an archive at
                // lib/a.jar becomes "Archive {lib/a.jar:bold}".
                builder.append(" {").append(StyledLabelUtil.escape(rendererInfo.detail)).append(":bold}")
                // Variable entries add a gray suffix. For example, a separator ";" with prefix "x"
                // gives " {(separator ;, relative prefix 'x'):f:(128,128,128)}".
                if (value is VariableEntry) {
                    builder.append(" {(separator ").append(StyledLabelUtil.escape(value.getSeparator(false)))
                    if (value.hasRelativePrefix()) builder.append(", relative prefix '")
                        .append(StyledLabelUtil.escape(value.getRelativePrefix(false))).append("'")
                    builder.append("):f:(128,128,128)}")
                }
            } else {
                setIcon(null)
                builder.append(
                    "{unknown entry:f:(255,0,0)}"
                )
            }
            // The renderer instance is reused for every row, so style ranges from the previous
            // cell are cleared before the new text is applied.
            clearStyleRanges()
            StyledLabelBuilder.setStyledText(this, builder.toString())
        }

        data class RendererInfo(val icon: Icon, val detail: String, val type: String)

        /**
         * The checks run from most specific to least specific. If ScanDirectoryEntry extends
         * DirectoryEntry, or EnvVarEntry extends VariableEntry, the more specific label wins. A
         * null value or any other type returns null, which renders as red "unknown entry".
         */
        private fun describeEntry(element: Any?): RendererInfo? {
            if (element is ScanDirectoryEntry) {
                return RendererInfo(ICON_CPE_SCAN_DIRECTORY, element.getLocation(false), "Scan directory")
            } else if (element is DirectoryEntry) {
                return RendererInfo(ICON_CPE_DIRECTORY, element.getLocation(false), "Directory")
            } else if (element is ArchiveEntry) {
                return RendererInfo(ICON_CPE_ARCHIVE, element.getLocation(false), "Archive")
            } else if (element is EnvVarEntry) {
                return RendererInfo(ICON_CPE_ENVVAR, element.getName(false), "Environment variable")
            } else if (element is VariableEntry) {
                return RendererInfo(ICON_CPE_VARIABLE, element.getName(false), "Compiler variable")
            }
            return null
        }

        private fun getEntryIcon(element: Any?): Icon {
            // The marker is shown only for a FailOnErrorEntry whose flag is set. Every other entry
            // gets the empty icon in the first slot of the composite icon.
            return if (element is FailOnErrorEntry && element.isFailOnError) ICON_CPE_FAIL_ON_ERROR else Icons.ICON_EMPTY
        }
    }

    companion object {
        /**
         * The icons are loaded once, when the companion object is initialized, and are shared by
         * all renderers.
         */
        private val ICON_CPE_FAIL_ON_ERROR = Dialogs.loadIcon("cpe_fail_on_error_16.png")
        private val ICON_CPE_SCAN_DIRECTORY = Dialogs.loadIcon("cpe_scan_directory_16.png")
        private val ICON_CPE_DIRECTORY = Dialogs.loadIcon("cpe_directory_16.png")
        private val ICON_CPE_ARCHIVE = Dialogs.loadIcon("cpe_archive_16.png")
        private val ICON_CPE_ENVVAR = Dialogs.loadIcon("cpe_envvar_16.png")
        private val ICON_CPE_VARIABLE = Dialogs.loadIcon("cpe_variable_16.png")
    }
}

/*
 * Keeps an editable, ordered list of module elements (single modules, module sets, JMOD files and
 * JMOD directories) for a JRE bundle. Module names typed with commas into one ModuleEntry are
 * split into one entry per name, both when adding and when editing. isValidEntry rejects a second
 * module set and any repeated module name. Every change is reported as a CONFIG_MODIFIED property
 * change. The nested renderer draws each entry with an icon, a type label and a bold name or
 * location.
 */
package com.install4j.gui.views.modules

import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.StyledLabelUtil
import com.welneria.internal.gui.list.ListItemRenderer
import com.welneria.internal.gui.list.StyledListRenderer
import com.melmedor.config.ConfigProvider
import com.melmedor.config.ConfigBean
import com.melmedor.util.PathUtil
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryListPanel
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.DialogUtil
import com.install4j.config.options.ModuleSettings.DefaultModuleSet
import com.install4j.config.options.ModuleSettings.JmodDirectoryEntry
import com.install4j.config.options.ModuleSettings.JmodEntry
import com.install4j.config.options.ModuleSettings.ModuleEntry
import com.install4j.gui.views.jdk.JdkSourceConfigProvider
import com.install4j.gui.views.jdk.ModuleEntryDialog
import com.jidesoft.swing.StyledLabelBuilder

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JOptionPane

class ModuleListPanel(
    parent: JComponent,
    private val textFieldWrapper: TextFieldWrapper,
    private val configProvider: JdkSourceConfigProvider,

    ) : EntryListPanel<ConfigBean>(parent) {

    /**
     * Sorting stays off, so entries keep the positions onEntryChanged computes when it inserts
     * split names after the edited entry.
     */
    override fun isSortable() = false

    override fun createEntryDialog(): EntryDialog {
        return ModuleEntryDialog(this, textFieldWrapper, configProvider)
    }

    override fun convertEntry(entry: ConfigBean): ConfigBean {
        return entry
    }

    override fun getRenderer(): ListItemRenderer {
        return createModuleRenderer()
    }

    protected fun createModuleRenderer(): ModuleEntryRenderer {
        return ModuleEntryRenderer(configProvider)
    }

    /**
     * A ModuleEntry named "java.sql,java.xml" is never stored itself: it becomes new entries
     * "java.sql" and "java.xml", each added only if isValidEntry accepts it against the list as it
     * stands, so "a,a" adds "a" once. A name with no non-blank part adds nothing.
     */
    override fun addEntry(entry: ConfigBean) {
        if (entry is ModuleEntry) {
            for (moduleName in splitModuleNames(entry)) {
                val newEntry: ModuleEntry = copyEntry(moduleName, entry)
                if (isValidEntry(newEntry)) {
                    super.addEntry(newEntry)
                }
            }
            // do not call super here!
        } else {
            super.addEntry(entry)
        }
    }

    override fun modified() {
        // Old value true and new value false always differ, so the event is never dropped as a
        // no-op and every modification reaches the CONFIG_MODIFIED listener.
        firePropertyChange(CONFIG_MODIFIED, true, false)
    }

    private fun splitModuleNames(entry: ModuleEntry): List<String> {
        // Splits on commas and drops blank parts without trimming the rest: "a,,b" gives ["a",
        // "b"], while "a, b" gives ["a", " b"].
        return entry.getName(false).split(",")
            .filter { it.isNotBlank() }
    }

    /**
     * Only the project context and the new name carry over to the copy.
     */
    private fun copyEntry(replacement: String, entry: ModuleEntry) : ModuleEntry {
        val newEntry = ModuleEntry(entry.projectContext)
        newEntry.setName(replacement)
        return newEntry
    }

    /**
     * The identity check lets an entry already in the list pass against itself. A second
     * DefaultModuleSet is refused with a warning dialog; a ModuleEntry whose exact, case-sensitive
     * name matches another is refused silently. Whatever passes must still pass the base class
     * check.
     */
    override fun isValidEntry(entry: ConfigBean?): Boolean {
        for (item in getEntries()) {
            if (item !== entry) {
                if (entry is DefaultModuleSet && item is DefaultModuleSet) {
                    DialogUtil.showMessage(this, "This entry can only be contained once in the list of module elements.", null, JOptionPane.WARNING_MESSAGE)
                    return false
                } else if (entry is ModuleEntry && item is ModuleEntry) {
                    if (entry.getName(false) == item.getName(false)) {
                        return false
                    }
                }
            }
        }
        return super.isValidEntry(entry)
    }


    override fun onEntryChanged(entry: ConfigBean) {
        // The index is taken before any insertion, and split names go after it, so it still points
        // at the edited entry when removeEntry runs below. Example: editing the entry at index 2
        // to "a,b,c" renames it to "a" and inserts "b" at 3 and "c" at 4.
        val index: Int = getEntries().indexOf(entry)

        if (entry is ModuleEntry) {
            val moduleField = entry.getName(false)
            // Split into multiple modules if the user has entered multiple modules
            if (moduleField.contains(",")) {
                for ((i, moduleName) in splitModuleNames(entry).withIndex()) {
                    if (i == 0) {
                        entry.setName(moduleName)
                    } else {
                        val newEntry: ModuleEntry = copyEntry(moduleName, entry)
                        if (isValidEntry(newEntry)) {
                            insertEntry(newEntry, index + i)
                        }
                    }
                }
            }
        }

        // The edited entry is checked again after renaming, so an edit that repeats another module
        // name is removed from the list.
        if (!isValidEntry(entry)) {
            removeEntry(index)
        }
    }

    companion object {
        const val CONFIG_MODIFIED = "configModified"

            private val moduleIcon: Icon = DialogUtil.loadIcon("module_16.png")
            private val jreModulesIcon: Icon = DialogUtil.loadIcon("jre_modules_16.png")
            private val leafIcon: Icon = Icons.ICON_LEAF
            private val folderIcon: Icon = Icons.FOLDER_CLOSED

    }


    init {
        setupList()
    }

    /**
     * configProvider supplies the base config against which JMOD paths are resolved when checking
     * whether they exist.
     */
    class ModuleEntryRenderer(val configProvider: ConfigProvider) : StyledListRenderer() {

        override fun customizeStyledLabel(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus)

            // The renderer component is reused for every cell, so opacity and style ranges are
            // reset each time before new text is set.
            isOpaque = isSelected
            clearStyleRanges()

            if (value != null) {
                setIcon(getEntryIcon(value))

                // The text uses the styled-label markup "{text:style}": a ModuleEntry "java.sql"
                // renders as "Module {java.sql:b}", with the name in bold.
                StyledLabelBuilder.setStyledText(
                    this@ModuleEntryRenderer,
                    buildString {
                        append(getEntryLabel(value))
                        append(' ')
                        appendEntry(value)
                    }
                )
            }
        }

        private fun getEntryIcon(value: Any): Icon?{
            return if (value is ModuleEntry){
                ModuleListPanel.moduleIcon
            } else if (value is DefaultModuleSet){
                ModuleListPanel.jreModulesIcon
            } else if (value is JmodEntry){
                ModuleListPanel.leafIcon
            } else if (value is JmodDirectoryEntry){
                ModuleListPanel.folderIcon
            } else {
                null
            }
        }

        /**
         * Unknown entry types get a red "unknown entry" label and no name after it, since
         * appendEntry has no branch for them.
         */
        private fun getEntryLabel(value: Any): String{
            return if (value is ModuleEntry){
                "Module"
            } else if (value is DefaultModuleSet){
                "Module set"
            } else if (value is JmodEntry){
                "JMOD"
            } else if (value is JmodDirectoryEntry){
                "JMOD directory"
            } else {
                "{unknown entry:f:(255,0,0)}"
            }
        }

        private fun StringBuilder.appendEntry(value: Any) {
            when (value) {
                is ModuleEntry -> {
                    val moduleName = value.getName(false)
                    this.appendStyledName(moduleName)
                }
                is JmodEntry -> {
                    val jmodName = value.getLocation(false)
                    this.appendLocation(jmodName)
                }
                is DefaultModuleSet -> {
                    val baseModule = value.moduleSet.toString()
                    this.appendStyledName(baseModule)
                }
                is JmodDirectoryEntry -> {
                    val jmodDirectoryName = value.getLocation(false)
                    this.appendLocation(jmodDirectoryName)
                }
            }
        }

        private fun StringBuilder.appendStyledName(value: String) {
            append("{")
            // The value is escaped before it goes inside the braces so its characters are read as
            // text, not style markup.
            append(StyledLabelUtil.escape(value))
            append(":b}")
        }

        // Locations that cannot be resolved are shown in red
        private fun StringBuilder.appendLocation(value: String) {
            append("{")
            append(StyledLabelUtil.escape(value))
            append(":b")
            // A JmodEntry whose path does not exist relative to the base config renders as "JMOD
            // {path:b,f:(255,0,0)}", bold and red.
            if (!PathUtil.exists(value, configProvider.baseConfig)) {
                append(",f:(255,0,0)")
            }
            append("}")
        }

    }

}

/*
 * Edits an environment-variable path entry as plain text: loadFrom shows the stored name in the
 * text field, saveTo writes the text back, and createConfigComponent supplies a new EnvVarEntry.
 */
package com.melmedor.wizard.artifact

import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.EnvVarEntry
import com.melmedor.wizard.common.entry.TextEntryEditor

abstract class EnvVarPathEntry(pathName: String) : TextEntryEditor(
    "Add the contents of the specified environment variable to the $pathName."
) {
    override fun loadFrom(configComponent: ConfigBean) {
        // This cast assumes the component is always an EnvVarEntry; any other bean throws
        // ClassCastException.
        val component = configComponent as EnvVarEntry
        textField.text = component.getName(false)
    }

    override fun saveTo(configComponent: ConfigBean) {
        val component = configComponent as EnvVarEntry
        // Whitespace around the name is trimmed before it is stored. loadFrom shows the stored
        // name without trimming.
        component.setName(textField.text.trim())
    }

    override fun createConfigComponent(root: ConfigRoot): ConfigBean {
        return EnvVarEntry(root)
    }
}

/*
 * Draws JdkProvider items by their display name and draws UnknownJdkProvider placeholders as an
 * error-coloured "not found" message with the ID in bold.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiColors
import com.welneria.internal.gui.renderer.StyledListCellRenderer
import com.install4j.jdk.spi.JdkProvider
import com.jidesoft.swing.StyledLabelBuilder
import java.awt.Font
import javax.swing.JList

class JdkProviderRenderer : StyledListCellRenderer() {
    override fun customizeLabel(builder: StyledLabelBuilder, list: JList<*>, value: Any?, index: Int, selected: Boolean,
                              cellHasFocus: Boolean) {
        // This check must come first, because UnknownJdkProvider is also a JdkProvider and would
        // otherwise fall into the display-name branch.
        if (value is UnknownJdkProvider) {
            val attr = resolveColor(GuiColors.ERROR_TEXT)
            builder.add("Provider with ID ", attr)
            builder.add("\"" + value.providerId + "\"", Font.BOLD, attr)
            builder.add(" not found", attr)
        } else if (value is JdkProvider) {
            builder.add(value.displayName)
        }
    }
}

/*
 * Renders JDK provider entries in a Swing list as styled labels. A provider that could not be
 * resolved shows its ID in bold inside an error-colored "not found" message, while a resolved
 * provider shows its display name.
 */
package com.install4j.gui.views.modules

import com.welneria.internal.gui.GuiColors
import com.welneria.internal.gui.renderer.StyledListCellRenderer
import com.install4j.gui.views.jdk.UnknownJdkProvider
import com.install4j.jdk.spi.JdkProvider
import com.jidesoft.swing.StyledLabelBuilder
import java.awt.Font
import javax.swing.JList

class JdkProviderRenderer : StyledListCellRenderer() {
    override fun renderItem(builder: StyledLabelBuilder, list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
        // The unknown case is checked before the general JdkProvider case; a value of neither type
        // adds nothing to the builder.
        if(value is UnknownJdkProvider) {
            val color = getColor(GuiColors.ERROR_TEXT)
            builder.add("Provider with ID ", color)
            builder.add("\"" + value.providerId + "\"", Font.BOLD, color)
            builder.add(" not found", color)
        } else if(value is JdkProvider) {
            builder.add(value.displayName)
        }
    }
}

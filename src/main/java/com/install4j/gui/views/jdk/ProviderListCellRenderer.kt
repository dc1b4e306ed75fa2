package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiColors
import com.welneria.internal.gui.renderer.StyledListCellRenderer
import com.install4j.jdk.spi.JdkProvider
import com.jidesoft.swing.StyledLabelBuilder
import javax.swing.JList

/**
 * A provider is shown by its display name. An UnknownJdkProvider placeholder is shown in the error
 * color as a message that names its ID.
 */
class ProviderListCellRenderer : StyledListCellRenderer() {
    override fun configureLabel(styledLabelBuilder: StyledLabelBuilder, list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
        if (value is UnknownJdkProvider) {
            val attr = adjustColor(GuiColors.ERROR_TEXT)
            styledLabelBuilder.add("Provider with ID ", attr)
            // The quoted ID is added as its own segment so that it can carry a different style
            // from the text around it.
            styledLabelBuilder.add("\"${value.providerId}\"", 1, attr)
            styledLabelBuilder.add(" not found", attr)
        } else if (value is JdkProvider) {
            styledLabelBuilder.add(value.displayName)
        }
    }
}

/*
 * Holds module-related user notices: HTML text describing JMOD files, and a function that warns
 * over the current parent window that the selected JDK is not modular.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.annotations.HtmlText
import com.welneria.internal.gui.GuiUtil
import com.install4j.DialogUtil
import javax.swing.JOptionPane

@HtmlText
private const val JMOD_INFO = ("JMOD files contain classes, resource files and native libraries and are\n"
        + "        typically platform-specific. For example, JavaFX is distributed as a set of platform-specific JMOD files.")

fun showNonModularJdkNotice() {
    DialogUtil.showMessage(
        GuiUtil.getCurrentParentWindow(),
        "Non-modular JDK",
        "The selected JDK is not modular and all contained classes are included in the JRE bundle.",
        JOptionPane.WARNING_MESSAGE
    )
}

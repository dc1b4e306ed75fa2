package com.install4j.gui.views.installer.beaninfos.delegates

import java.awt.Insets
import java.beans.Encoder
import java.beans.Expression
import java.beans.PersistenceDelegate

/**
 * Writes Insets as a constructor call with top, left, bottom and right.
 */
object InsetsPersistenceDelegate : PersistenceDelegate() {
    // Equal insets are kept; any difference makes the encoder write a new constructor call.
    override fun mutatesTo(oldInstance: Any?, newInstance: Any?): Boolean = oldInstance == newInstance

    override fun instantiate(oldInstance: Any?, out: Encoder?): Expression {
        val insets = oldInstance as Insets
        return Expression(insets, Insets::class.java, "new", arrayOf<Any>(insets.top, insets.left, insets.bottom, insets.right))
    }
}

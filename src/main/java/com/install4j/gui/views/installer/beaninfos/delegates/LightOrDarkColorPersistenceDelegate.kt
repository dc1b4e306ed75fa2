/*
 * Encodes a LightOrDarkColor for java.beans long-term persistence as a constructor call with its
 * light and dark colors, and reuses an existing instance only for an equal value.
 */
package com.install4j.gui.views.installer.beaninfos.delegates

import com.install4j.runtime.beans.LightOrDarkColor
import java.beans.Encoder
import java.beans.Expression
import java.beans.PersistenceDelegate

/**
 * Writes a LightOrDarkColor as a constructor call with its light and dark color.
 */
object LightOrDarkColorPersistenceDelegate : PersistenceDelegate() {
    override fun mutatesTo(oldInstance: Any?, newInstance: Any?): Boolean = oldInstance == newInstance

    override fun instantiate(oldInstance: Any?, out: Encoder?): Expression {
        val color = oldInstance as LightOrDarkColor
        // The argument array is typed Any? so that a null light or dark color can be passed to the
        // constructor.
        return Expression(color, LightOrDarkColor::class.java, "new", arrayOf<Any?>(color.lightColor, color.darkColor))
    }
}

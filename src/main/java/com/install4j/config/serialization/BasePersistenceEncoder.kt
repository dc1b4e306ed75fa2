/*
 * Extends XmlEncoderSupport so that every XMLEncoder it configures gets persistence delegates for
 * ExternalFile, Insets and LightOrDarkColor on top of the base setup. configureEncoder runs the
 * base configuration first and then addPersistenceDelegates, which subclasses override to register
 * more delegates. The companion makes sure BeanConfig is initialized before the shared delegate
 * map is built.
 */
package com.install4j.config.serialization

import com.welneria.internal.xml.ExternalFilePersistenceDelegate
import com.install4j.config.beans.BeanConfig
import com.welneria.internal.xml.XmlEncoderSupport
import com.welneria.internal.xml.XmlEncodingType
import com.install4j.api.beans.ExternalFile
import com.install4j.gui.views.installer.beaninfos.delegates.InsetsPersistenceDelegate
import com.install4j.gui.views.installer.beaninfos.delegates.LightOrDarkColorPersistenceDelegate
import com.install4j.runtime.beans.LightOrDarkColor
import java.awt.Insets
import java.beans.XMLEncoder

open class BasePersistenceEncoder(xmlEncodingType: XmlEncodingType) : XmlEncoderSupport(xmlEncodingType) {

    /**
     * true selects XmlEncodingType.FULL and false selects NONE.
     */
    constructor(transform: Boolean) : this(if (transform) XmlEncodingType.FULL else XmlEncodingType.NONE) {}

    companion object {
        /**
         * This runs before the persistenceDelegates initializer below, because companion
         * initializers run in declaration order.
         */
        init {
            BeanConfig.ensureInitialized()
        }
        val persistenceDelegates =
            mapOf(
                ExternalFile::class to ExternalFilePersistenceDelegate,
                Insets::class to InsetsPersistenceDelegate,
                LightOrDarkColor::class to LightOrDarkColorPersistenceDelegate
            )
    }

    override fun configureEncoder(xmlEncoder: XMLEncoder) {
        super.configureEncoder(xmlEncoder)
        addPersistenceDelegates(xmlEncoder)
    }

    protected open fun addPersistenceDelegates(xmlEncoder: XMLEncoder) {
        persistenceDelegates.forEach({
            // Keys are Kotlin KClass objects, but XMLEncoder expects a Java Class, so each key is
            // converted with .java.
            xmlEncoder.setPersistenceDelegate(it.key.java, it.value)
        })
    }


}

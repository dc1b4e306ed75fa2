/*
 * Configures an XMLEncoder with persistence delegates: configureEncoder runs the base setup and
 * then the overridable registerPersistenceDelegates. The constructor flag picks
 * XmlEncodingType.FULL or NONE. The companion makes sure BeanConfig is initialized and holds the
 * shared delegate map for ExternalFile and Insets.
 */
package com.install4j.config.bean

import com.welneria.internal.xml.XmlEncoderSupport
import com.welneria.internal.xml.ExternalFilePersistenceDelegate
import com.welneria.internal.xml.XmlEncodingType
import com.install4j.api.beans.ExternalFile
import com.install4j.config.beans.BeanConfig
import com.install4j.gui.views.installer.beaninfos.delegates.InsetsPersistenceDelegate
import java.awt.Insets
import java.beans.PersistenceDelegate
import java.beans.XMLEncoder
import java.io.Serializable
import kotlin.reflect.KClass

open class PersistenceDelegateEncoder(transform: Boolean) : XmlEncoderSupport(if (transform) XmlEncodingType.FULL else XmlEncodingType.NONE) {
    override fun configureEncoder(xmlEncoder: XMLEncoder) {
        super.configureEncoder(xmlEncoder)
        registerPersistenceDelegates(xmlEncoder)
    }

    /**
     * Subclasses that add delegates should still call this so the shared ones get registered.
     */
    protected open fun registerPersistenceDelegates(xmlEncoder: XMLEncoder) {
        persistenceDelegates.forEach { (clazz, delegate) ->
            xmlEncoder.setPersistenceDelegate(clazz.java, delegate)
        }
    }

    companion object {
        /**
         * Init blocks run in declaration order, so BeanConfig.ensureInitialized() has run before
         * persistenceDelegates is built.
         */
        init {
            BeanConfig.ensureInitialized()
        }

        val persistenceDelegates: Map<KClass<out Serializable>, PersistenceDelegate> = mapOf(
            ExternalFile::class to ExternalFilePersistenceDelegate,
            Insets::class to InsetsPersistenceDelegate,
        )
    }
}

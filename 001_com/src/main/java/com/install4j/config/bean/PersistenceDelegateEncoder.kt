package com.install4j.config.bean

import com.welneria.internal.xml.BeanXmlEncoder
import com.welneria.internal.xml.FilePersistenceDelegate
import com.welneria.internal.xml.TransformMode
import com.install4j.api.beans.ExternalFile
import com.install4j.gui.views.installer.beaninfos.persistence.InsetsPersistenceDelegate
import java.awt.Insets
import java.beans.PersistenceDelegate
import java.beans.XMLEncoder
import java.io.Serializable
import kotlin.reflect.KClass

/**
 * The transform flag selects FULL or NONE as the transform mode.
 */
open class PersistenceDelegateEncoder(transform: Boolean) : BeanXmlEncoder(if (transform) TransformMode.FULL else TransformMode.NONE) {
    override fun configureEncoder(xmlEncoder: XMLEncoder) {
        super.configureEncoder(xmlEncoder)
        // Delegates are registered after the base configuration, so they win over any it sets for
        // the same classes.
        registerPersistenceDelegates(xmlEncoder)
    }

    protected open fun registerPersistenceDelegates(xmlEncoder: XMLEncoder) {
        persistenceDelegates.forEach { (clazz, delegate) ->
            xmlEncoder.setPersistenceDelegate(clazz.java, delegate)
        }
    }

    companion object {
        init {
            // Runs before persistenceDelegates is built, because companion initializers run in
            // source order.
            BeanConfig.ensureInitialized()
        }

        val persistenceDelegates: Map<KClass<out Serializable>, PersistenceDelegate> = mapOf(
            ExternalFile::class to FilePersistenceDelegate,
            Insets::class to InsetsPersistenceDelegate,
        )
    }
}

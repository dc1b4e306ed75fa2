/*
 * Encodes one bean described by a BeanConfig. It adds the persistence delegates declared by that
 * bean's bean info, loads classes with the config's custom-code class loader, and reports encoding
 * errors with the bean class name.
 */
package com.install4j.config.serialization

import com.welneria.internal.util.DescriptorUtil
import com.install4j.config.beans.BeanConfig
import java.beans.PersistenceDelegate
import java.beans.XMLEncoder

class BeanEncoder(private val beanConfig: BeanConfig<*>, transform: Boolean) : BasePersistenceEncoder(transform) {

    override fun addPersistenceDelegates(xmlEncoder: XMLEncoder) {
        val beanInfo = beanConfig.orInstantiateBeanInfo
        // delegates that the bean info declares on its bean descriptor
        val persistenceDelegateMap : Map<*, *>? = DescriptorUtil.getValue(beanInfo.beanDescriptor, "persistenceDelegateMap", null, MutableMap::class.java)
        // When the bean descriptor declares no map, only the base delegates are registered.
        if (persistenceDelegateMap != null) {
            for (entry in persistenceDelegateMap.entries) {
                val key = entry.key
                val value = entry.value
                // An entry whose key is not a Class or whose value is not a PersistenceDelegate is
                // skipped without any error.
                if (key is Class<*> && value is PersistenceDelegate) {
                    xmlEncoder.setPersistenceDelegate(key, value)
                }
            }
        }
        // The base delegates are registered last, so for ExternalFile, Insets or LightOrDarkColor
        // they replace any delegate the bean info gave for the same class.
        super.addPersistenceDelegates(xmlEncoder)
    }

   override fun getEncoderClassLoader(): ClassLoader {
        return beanConfig.customCodeClassLoader;
   }

    override fun exceptionThrown(e: Exception) {
        val message = "Serialization error for bean class ${beanConfig.beanClassName}"
        // With throwOnError set, the error is rethrown as a RuntimeException that carries the
        // message; otherwise the message and stack trace only go to stderr.
        if (BeanConfig.throwOnError) {
            throw RuntimeException(message, e)
        } else {
            System.err.println("$message:")
            e.printStackTrace()
        }
    }


}

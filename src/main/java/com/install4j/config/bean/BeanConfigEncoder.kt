/*
 * Sets up XML encoding for one BeanConfig on top of PersistenceDelegateEncoder. It first registers
 * the delegates that the bean's BeanInfo descriptor lists under "persistenceDelegateMap", then the
 * shared ones. Classes resolve through the bean config's custom code class loader, and encoding
 * errors are rethrown or printed depending on BeanConfig.throwOnError.
 */
package com.install4j.config.bean

import com.welneria.internal.util.DescriptorUtil
import com.install4j.config.beans.BeanConfig
import java.beans.PersistenceDelegate
import java.beans.XMLEncoder

class BeanConfigEncoder(
    private val beanConfig: BeanConfig<*>,
    shouldTransform: Boolean,
) : PersistenceDelegateEncoder(shouldTransform) {
    override fun registerPersistenceDelegates(xmlEncoder: XMLEncoder) {
        val beanInfo = beanConfig.orInstantiateBeanInfo
        // The descriptor value is a raw map or null. Entries are type-checked one by one, and any
        // entry whose key is not a Class or whose value is not a PersistenceDelegate is skipped.
        val persistenceDelegateMap = DescriptorUtil.getValue(beanInfo.beanDescriptor, "persistenceDelegateMap", null, MutableMap::class.java)
        if (persistenceDelegateMap != null) {
            persistenceDelegateMap.forEach { (key, value) ->
                if (key is Class<*> && value is PersistenceDelegate) {
                    xmlEncoder.setPersistenceDelegate(key, value)
                }
            }
        }
        // The shared delegates are set after the bean-specific ones. A class present in both maps
        // therefore ends up with the shared delegate, because a later setPersistenceDelegate
        // replaces an earlier one.
        super.registerPersistenceDelegates(xmlEncoder)
    }

    override fun exceptionThrown(e: Exception) {
        val message = "Serialization error for bean class ${beanConfig.beanClassName}"
        // throwOnError is a global switch. When it is set, the first error aborts encoding with
        // the bean class name in the message; otherwise encoding goes on after printing to stderr.
        if (BeanConfig.throwOnError) {
            throw RuntimeException(message, e)
        } else {
            System.err.println("$message:")
            e.printStackTrace()
        }
    }

    override fun getEncoderClassLoader(): ClassLoader {
        return beanConfig.customCodeClassLoader
    }
}

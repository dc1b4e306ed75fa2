/*
 * Loads the JDK providers once through ServiceLoader when the object is first used, sorts them by
 * display name and passes each BaseJdkProvider the VM options location and JRE cache directory;
 * lookups then search this fixed list by id.
 */
package com.install4j.jdk

import com.melmedor.errors.JdkLookupException
import com.install4j.Install4JApplication
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.impl.BaseJdkProvider

import java.util.ServiceLoader

object JdkProviderRegistry {
    private val providers: List<JdkProvider> =
        ServiceLoader.load(JdkProvider::class.java).toList()
            .sortedBy { provider: JdkProvider ->
                provider.displayName
            }
            .onEach { provider ->
                if (provider is BaseJdkProvider) {
                    provider.configure(Install4JApplication.getVmOptionsLocation(), Install4JApplication.getInstance().jreCacheDirectory)
                }
            }

    fun getProviders(): List<JdkProvider> {
        return providers
    }

    fun findProvider(id: String): JdkProvider {
        // If two providers share an id, the one earlier in display-name order is returned; no
        // match throws JdkLookupException.
        return providers.firstOrNull { provider ->
            provider.id == id
        } ?: throw JdkLookupException("JDK provider with id $id not found")
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Times one provider's release fetch as a manual check.
        val startTimeMillis = System.currentTimeMillis()
        findProvider("AdoptOpenJDK").getReleases()
        val duration = System.currentTimeMillis() - startTimeMillis
        println("Downloaded releases in $duration ms")
    }
}

package com.install4j.jdk.spi.impl

/**
 * Adoptium API is based on the AdoptOpenJDK API.
 */
open class AdoptiumProvider : AdoptOpenJdkProvider() {

    override fun getId(): String = "Adoptium"

    override fun getDisplayName(): String = "Adoptium"

    /**
     * Same query as the parent, without its vendor filter.
     */
    override val queryParams: String
        get() = "jvm_impl=hotspot"
    override val baseUrl: String
        get() = "https://api.adoptium.net/v3"
}

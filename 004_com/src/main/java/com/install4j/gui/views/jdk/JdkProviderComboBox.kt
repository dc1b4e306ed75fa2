package com.install4j.gui.views.jdk

import com.welneria.internal.gui.TypedComboBox
import com.install4j.jdk.JdkProviderRegistry
import com.install4j.jdk.spi.JdkProvider

/**
 * The item list is fixed to the registry's providers when the box is created.
 */
class JdkProviderComboBox : TypedComboBox<JdkProvider>(* JdkProviderRegistry.getProviders().toTypedArray()) {

    init {
        renderer = JdkProviderRenderer()
    }

    fun getSelectedProvider(): JdkProvider {
        // Throws if nothing is selected, since null cannot be cast to JdkProvider.
        return super.getSelectedItem() as JdkProvider
    }

    override fun getSelectedItem(): Any? {
        return getSelectedProvider()
    }

    fun getSelectedProviderId(): String {
        return getSelectedProvider().id
    }

    fun selectProviderById(id: String) {
        var provider: JdkProvider
        try {
            // When the registry cannot resolve the ID, a placeholder is added so the unknown ID
            // stays selected and visible.
            provider = JdkProviderRegistry.findProvider(id)
        } catch (e: Exception) {
            provider = addUnknownProvider(id)
        }

        selectedItem = provider
    }

    fun addUnknownProvider(jdkProviderId: String): JdkProvider {
        val unknownJdkProvider = UnknownJdkProvider(jdkProviderId)
        addItem(unknownJdkProvider)
        selectedItem = unknownJdkProvider
        // only the newly added placeholder for an unknown provider is kept
        for (i in 0..itemCount) {
            val itemAt = getItemAt(i)
            if (itemAt is UnknownJdkProvider && itemAt != unknownJdkProvider) {
                removeItem(itemAt)
            }
        }
        return unknownJdkProvider
    }
}

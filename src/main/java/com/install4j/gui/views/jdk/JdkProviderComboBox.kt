package com.install4j.gui.views.jdk

import com.welneria.internal.gui.TypedComboBox
import com.install4j.jdk.JdkProviderRegistry
import com.install4j.jdk.spi.JdkProvider

/**
 * The item list is fixed to the registry's providers when the box is created.
 */
class JdkProviderComboBox : TypedComboBox<JdkProvider>(* JdkProviderRegistry.getProviders().toTypedArray()) {

    init {
        setRenderer(JdkProviderRenderer())
    }

    // Throws if nothing is selected, since null cannot be cast to JdkProvider.
    val selectedProvider: JdkProvider
        get() = super.getSelectedItem() as JdkProvider

    override fun getSelectedItem(): Any? {
        return selectedProvider
    }

    val selectedProviderId: String
        get() = selectedProvider.id

    /**
     * An ID the registry does not know is shown as a placeholder, and no error is raised.
     */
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

    /**
     * Adds and selects a placeholder for an unknown provider ID, then removes other placeholders.
     * Returns the new placeholder.
     */
    fun addUnknownProvider(jdkProviderId: String): JdkProvider {
        val unknownJdkProvider = UnknownJdkProvider(jdkProviderId)
        addItem(unknownJdkProvider)
        selectedItem = unknownJdkProvider
        // only the newly added placeholder for an unknown provider is kept; going backwards,
        // a removal does not shift the items still to be visited
        for (i in itemCount - 1 downTo 0) {
            val itemAt = getItemAt(i)
            if (itemAt is UnknownJdkProvider && itemAt != unknownJdkProvider) {
                removeItem(itemAt)
            }
        }
        return unknownJdkProvider
    }
}

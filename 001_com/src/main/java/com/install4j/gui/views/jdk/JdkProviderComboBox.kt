package com.install4j.gui.views.jdk

import com.welneria.internal.gui.TypedComboBox
import com.install4j.jdk.JdkProviders
import com.install4j.jdk.spi.JdkProvider

class JdkProviderComboBox : TypedComboBox<JdkProvider>(JdkProviders.getAllProviders().toTypedArray()) {

    init {
        renderer = ProviderListCellRenderer()
    }

    val selectedProvider : JdkProvider
        get() = super.getSelectedItem() as JdkProvider

    /**
     * selectedProvider casts the selection, so reading it needs an item to be selected.
     */
    override fun getSelectedItem(): Any? = selectedProvider

    fun getSelectedProviderId() : String = selectedProvider.id

    /**
     * If getProvider throws for the ID, the ID is shown as a placeholder and no error is raised.
     */
    fun setSelectedProviderId(providerId: String) {
        val provider = try {
            JdkProviders.getProvider(providerId)
        } catch (e: Exception) {
            selectOrAddPlaceholder(providerId)
        }

        selectedItem = provider
    }

    /**
     * Adds and selects a placeholder for an unknown provider ID, then removes other placeholders.
     * Returns the new placeholder.
     */
    fun selectOrAddPlaceholder(jdkProviderId: String) : JdkProvider {
        val placeholder = MissingJdkProvider(jdkProviderId)
        addItem(placeholder)
        selectedItem = placeholder
        // drop placeholders left over from earlier unknown provider ids
        for (i in 0..itemCount) {
            val item = getItemAt(i)
            if (item is MissingJdkProvider && item != placeholder) {
                removeItem(item)
            }
        }
        return placeholder
    }
}

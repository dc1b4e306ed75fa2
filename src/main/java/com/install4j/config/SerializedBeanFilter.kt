package com.install4j.config

import com.welneria.internal.xml.XmlEncodingType
import com.welneria.internal.xml.XmlTransformer
import org.jdom2.Element

/**
 * Inside a "serializedBean" element, converted elements are replaced by the content
 * of their nested java/object element.
 */
class SerializedBeanFilter : XmlTransformer(XmlEncodingType.FULL) {
    /**
     * Set on the first "serializedBean" element and cleared when a "serializedBean" element
     * finishes that set it; a nested one leaves it set.
     */
    private var inSerializedBean: Boolean = false

    override fun processElement(element: Element) {
        val isSerializedBean = element.name == "serializedBean"
        val wasInSerializedBean = this.inSerializedBean
        // Entering a serializedBean from outside clears elementsToVariables, so variables from
        // earlier beans are not reused.
        if (!this.inSerializedBean && isSerializedBean) {
            this.inSerializedBean = true
            elementsToVariables.clear()
        }
        try {
            super.processElement(element)
        } finally {
            // Runs in finally so the flag is reset even if processing throws.
            if (isSerializedBean) {
                this.inSerializedBean = wasInSerializedBean
            }
        }
    }

    override fun convertElement(element: Element): Element {
        val serializedElement: Element
        if (this.inSerializedBean) {
            serializedElement = super.convertElement(element)
            // replace the java/object wrapper by the content of the object element
            val java = serializedElement.getChild("java")
            val `object` = java?.getChild("object")
            if (`object` != null) {
                // The converted element's children become the children of its java/object element;
                // without java/object it stays as converted.
                serializedElement.removeContent()
                serializedElement.addContent(`object`.removeContent())
            }
        } else {
            // Outside a serializedBean the element is returned unchanged.
            serializedElement = element
        }

        return serializedElement
    }
}

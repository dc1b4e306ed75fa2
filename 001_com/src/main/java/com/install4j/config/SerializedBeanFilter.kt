package com.install4j.config

import com.welneria.internal.xml.TransformMode
import com.welneria.internal.xml.XmlElementFilter
import org.jdom2.Element

class SerializedBeanFilter : XmlElementFilter(TransformMode.FULL) {
    private var inSerializedBean = false

    override fun processElement(element: Element) {
        val isBeanStart = element.name == "serializedBean"
        if (!inSerializedBean && isBeanStart) {
            inSerializedBean = true
            // Entering the outermost serializedBean discards elements processed before it.
            getProcessedElements().clear()
        }
        try {
            super.processElement(element)
        } finally {
            if (isBeanStart) {
                // The flag is cleared when any serializedBean element finishes, even a nested one.
                inSerializedBean = false
            }
        }
    }

    override fun transformElement(element: Element): Element {
        return if (inSerializedBean) {
            val result = super.transformElement(element)
            // replace the java/object wrapper by the content of the object element
            val java = result.getChild("java")
            val `object` = java?.getChild("object")
            // The java/object wrapper is dropped only when both levels are present; otherwise the
            // transformed element is kept as it is.
            if (`object` != null) {
                result.removeContent()
                result.addContent(`object`.removeContent())
            }
            result
        } else {
            element
        }
    }
}

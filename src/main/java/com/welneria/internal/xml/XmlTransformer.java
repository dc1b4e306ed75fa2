package com.welneria.internal.xml;

import org.jdom2.Element;
import org.jdom2.Parent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rewrites a tree that holds java.beans XMLEncoder output. Elements are visited depth first, children
 * before their parent, and each is replaced by what convertElement returns for it. With FULL, an
 * element with an idref attribute becomes a copy of the element that carries that id, so a part of
 * the tree no longer depends on objects defined elsewhere. NONE leaves every element unchanged.
 */
public class XmlTransformer {
    private final XmlEncodingType encodingType;
    /**
     * Elements seen so far that carry an XMLEncoder id (the encoder's variable name), by that id.
     */
    protected final Map<String, Element> elementsToVariables = new HashMap<>();

    public XmlTransformer(XmlEncodingType encodingType) {
        this.encodingType = encodingType;
    }

    public XmlEncodingType getEncodingType() {
        return encodingType;
    }

    /**
     * Transforms the tree in place and returns its root, which is a new element if the root itself
     * was replaced.
     */
    public Element filter(Element root) {
        Element[] result = {root};
        processElement(root, result);
        return result[0];
    }

    protected void processElement(Element element) {
        processElement(element, null);
    }

    private void processElement(Element element, Element[] rootHolder) {
        for (Element child : new ArrayList<>(element.getChildren())) {
            processElement(child);
        }
        Element converted = convertElement(element);
        if (converted != element) {
            Parent parent = element.getParent();
            if (parent != null) {
                int index = parent.indexOf(element);
                parent.removeContent(index);
                parent.addContent(index, converted.detach());
            }
            if (rootHolder != null) {
                rootHolder[0] = converted;
            }
        }
    }

    /**
     * Records elements with an id and replaces an idref element by a copy of its target. A
     * reference to an id not seen before is kept as it is.
     */
    protected Element convertElement(Element element) {
        if (encodingType == XmlEncodingType.NONE) {
            return element;
        }
        String id = element.getAttributeValue("id");
        if (id != null) {
            elementsToVariables.put(id, element);
        }
        String idref = element.getAttributeValue("idref");
        Element target = idref != null ? elementsToVariables.get(idref) : null;
        if (target == null) {
            return element;
        }
        Element copy = target.clone();
        copy.removeAttribute("id");
        return copy;
    }
}

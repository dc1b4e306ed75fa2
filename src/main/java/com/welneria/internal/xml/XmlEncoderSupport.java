/*
 * Writes a bean through XMLEncoder into a byte buffer and parses the bytes with JDOM. It returns
 * either the whole java root or, with FULL, just the object element after a fresh XmlTransformer
 * has expanded its references. Decoding reverses that path: an object element is wrapped in a new
 * java root, written out as UTF-8 and read back by XMLDecoder. Both directions load bean classes
 * through getEncoderClassLoader.
 */
package com.welneria.internal.xml;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Turns beans into XML elements with java.beans.XMLEncoder and back. With NONE the encoder's java
 * element is returned as written; with FULL the object element is returned with its references
 * expanded (see XmlTransformer). Subclasses register persistence delegates in configureEncoder.
 */
public class XmlEncoderSupport implements ExceptionListener {
    private final XmlEncodingType encodingType;

    public XmlEncoderSupport(XmlEncodingType encodingType) {
        this.encodingType = encodingType;
    }

    public XmlEncodingType getEncodingType() {
        return encodingType;
    }

    public Element encode(Object bean) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Thread thread = Thread.currentThread();
        // Swapped for the bean class loader only while writing; the finally restores the caller's
        // loader even if writing throws.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(getEncoderClassLoader());
        // Closing the encoder at the end of this block completes the document, so the bytes are
        // parsed only afterwards.
        try (XMLEncoder encoder = new XMLEncoder(bytes, "UTF-8", true, 0)) {
            configureEncoder(encoder);
            encoder.writeObject(bean);
        } finally {
            thread.setContextClassLoader(previous);
        }
        Element java;
        try {
            java = new SAXBuilder().build(new ByteArrayInputStream(bytes.toByteArray())).getRootElement().detach();
        } catch (JDOMException e) {
            throw new IOException(e);
        }
        if (encodingType == XmlEncodingType.NONE) {
            return java;
        }
        // Only the first object child is kept; anything else the encoder wrote beside it is
        // dropped.
        Element object = java.getChild("object");
        if (object == null) {
            throw new IOException("No object was written for " + bean);
        }
        // A new transformer on each call, so ids recorded by earlier encodes never resolve
        // references here.
        return new XmlTransformer(XmlEncodingType.FULL).filter(object.detach());
    }

    /**
     * Reads a bean from an element made by encode, either a java element or an object element.
     */
    public Object decode(Element element) throws IOException {
        Element java;
        if (element.getName().equals("java")) {
            // Cloned so the caller's element is neither changed nor moved under another root.
            java = element.clone();
        } else {
            java = new Element("java");
            java.setAttribute("version", System.getProperty("java.version"));
            java.setAttribute("class", XMLDecoder.class.getName());
            java.addContent(element.clone());
        }
        byte[] xml = new XMLOutputter().outputString(new Document(java)).getBytes(StandardCharsets.UTF_8);
        // This instance is the listener, so decoder errors go to exceptionThrown.
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml), null, this, getEncoderClassLoader())) {
            return decoder.readObject();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("No object found in " + element.getName(), e);
        }
    }

    protected void configureEncoder(XMLEncoder xmlEncoder) {
        xmlEncoder.setExceptionListener(this);
    }

    /**
     * The class loader for the bean classes.
     */
    protected ClassLoader getEncoderClassLoader() {
        return getClass().getClassLoader();
    }

    @Override
    public void exceptionThrown(Exception e) {
        // Errors are only printed, not rethrown, so encoding and decoding carry on past the
        // failing part.
        e.printStackTrace();
    }
}

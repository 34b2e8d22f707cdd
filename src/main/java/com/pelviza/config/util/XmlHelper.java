package com.pelviza.config.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM parsing of RCI text from clients: namespace-unaware, comments dropped, so that getFirstChild()
 * of the document is the root element.
 */
public final class XmlHelper {

    private XmlHelper() {
    }

    public static Document parseDocument(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        // A new builder per call, as DocumentBuilder instances are not thread-safe.
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing is printed
        // Read from characters, so any encoding named in the XML declaration plays no part.
        Document doc = b.parse(new InputSource(new StringReader(text)));
        // drop processing instructions before the root as well
        for (Node n = doc.getFirstChild(); n != null && n.getNodeType() != Node.ELEMENT_NODE; n = doc.getFirstChild())
            doc.removeChild(n);
        return doc;
    }
}

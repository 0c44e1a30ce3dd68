/*
 * Turns XML text held in a string into a DOM document, with a fresh, namespace-aware parser
 * factory made on each call.
 */
package com.esri.arcgis.discovery.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML helpers.
 */
public class XMLUtil {

    /**
     * Parses XML text into a DOM document.
     */
    public static Document openXMLDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness on, elements and attributes keep their namespace URI and local
        // name, so prefixed names resolve.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}

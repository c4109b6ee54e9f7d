/*
 * Stand-in for the maker's security library (com.adventnet.iam.security), which no registry serves.
 * It holds the one member that this project calls: a JDK SAX reader that loads no external entity or DTD.
 */
package com.adventnet.iam.security;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class SecurityUtil {

    public static XMLReader getSAXXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newSAXParser().getXMLReader();
    }
}

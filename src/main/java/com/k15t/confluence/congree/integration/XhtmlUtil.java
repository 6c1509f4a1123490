/*
 * Turns possibly malformed HTML into well-formed markup: TagSoup's parser reads the text and sends
 * its events straight into an XMLWriter, and only the text between the first <body> and the next
 * </body> of the written XML is kept.
 */
package com.k15t.confluence.congree.integration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XhtmlUtil {

    /**
     * Parses the HTML with TagSoup and returns the well-formed XML inside its body.
     */
    public static String enforceValidXhtml(String html) {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out);
        writer.setOutputProperty(XMLWriter.OMIT_XML_DECLARATION, "yes");
        Parser parser = new Parser();
        parser.setContentHandler(writer);
        try {
            // Null input is parsed as empty text instead of failing.
            parser.parse(new InputSource(new StringReader(StringUtils.defaultString(html))));
        } catch (IOException | SAXException e) {
            throw new IllegalArgumentException(e);
        }
        // StringUtils.substringBetween gives null when the written XML holds no literal <body> and
        // </body> pair.
        return StringUtils.substringBetween(out.toString(), "<body>", "</body>");
    }

}

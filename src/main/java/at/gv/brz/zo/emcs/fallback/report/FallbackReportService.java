/*
 * Turns an FB801 message, given as text or as a parsed DOM, into rendered report bytes.
 */
package at.gv.brz.zo.emcs.fallback.report;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface FallbackReportService {

    byte[] generateFB801Report(String xml)
            throws IOException, SAXException, XPathExpressionException, ParserConfigurationException, TransformerException;

    /**
     * With the shown implementation, the passed document is decoded in place and so is changed.
     */
    byte[] generateFB801Report(Document doc)
            throws IOException, SAXException, XPathExpressionException, ParserConfigurationException, TransformerException;
}

/*
 * Tests the XPathHelper functions on small documents in the fallback namespace. The parse helper
 * builds namespace-aware DOM trees, and the other test classes use it too. serialize writes a tree
 * back to a string without an XML declaration, so it can be compared with the input text.
 */
package at.gv.brz.zo.emcs.fallback.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class XPathHelperTest {

    private static final String XML = "<ie:FB801 xmlns:ie=\"" + FB801Decoder.FALLBACK_NS + "\" xmlns:o=\"urn:other\">"
            + "<ie:Code>A</ie:Code><ie:Body><ie:Code>B</ie:Code><o:Code>C</o:Code></ie:Body></ie:FB801>";

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, elements get no namespace URI and namespace-based lookups
        // such as getElementsByTagNameNS find nothing.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void processXPathFindsPrefixedElementsAtEveryDepthOnlyInThatNamespace() throws Exception {
        // The prefix x differs from the document's ie, so matching works by namespace URI; o:Code
        // is in urn:other and is skipped, leaving A and B in document order.
        NodeList nodes = XPathHelper.processXPath("//x:Code", "x", FB801Decoder.FALLBACK_NS, parse(XML));

        assertEquals(2, nodes.getLength());
        assertEquals("A", nodes.item(0).getTextContent());
        assertEquals("B", nodes.item(1).getTextContent());
    }

    static String serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    @Test
    void removeNamespaceCopiesIntoNoNamespaceAndLeavesTheInput() throws Exception {
        String xml = "<ie:FB801 xmlns:ie=\"" + FB801Decoder.FALLBACK_NS + "\" ie:version=\"3\">"
                + "<ie:Body><ie:Code list=\"a\">A</ie:Code></ie:Body></ie:FB801>";
        Document document = parse(xml);

        Document stripped = XPathHelper.removeNamespace(document);

        // The prefixed attribute ie:version becomes plain version, the unprefixed list attribute
        // is kept, and both xmlns declarations are gone.
        assertEquals("<FB801 version=\"3\"><Body><Code list=\"a\">A</Code></Body></FB801>", serialize(stripped));
        // The original serializes back to the exact input, showing that removeNamespace built a
        // new tree and left the input unchanged.
        assertEquals(xml, serialize(document));
    }
}

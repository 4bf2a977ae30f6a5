/*
 * Adds readable text elements to an FB801 XML message before it is rendered. For each name in
 * codedAttributes, decodeAttributes finds the matching elements in FALLBACK_NS and appends a new
 * element beside each one. Its text comes from a code-list document, from a journey-time
 * formatter, or, for ExciseMovementEad, from the current date. The code list is read once from the
 * classpath path given to setCodeFilePath and kept in a static byte array shared by all instances.
 * It is parsed again on every decode. The changed DOM is then written back out as a string.
 */
package at.gv.brz.zo.emcs.fallback.report;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Log4j2
public class FB801Decoder {

    /**
     * Bound to the message's root prefix, or to "ie", for every element lookup.
     */
    public static final String FALLBACK_NS = "http://brz.gv.at/zo/emcs/v30/fb801/ie";
    @Setter
    @Getter
    private static String codeFilePath = null;

    private DocumentBuilderFactory dbf = null;
    /**
     * A single builder per instance parses both the incoming messages and the code list.
     */
    private DocumentBuilder db = null;

    private TransformerFactory tf = null;

    /**
     * Loaded lazily by getCodeList and then reused for the life of the class.
     */
    private static byte[] codeList = null;
    //Attribute from fb801 message to be decoded
    private String[] codedAttributes = {"DestinationTypeCode",
            "JourneyTime",
            "TransportArrangement",
            "OriginTypeCode",
            "GuarantorTypeCode",
            "TransportModeCode",
            "TransportUnitCode",
            "KindOfPackages",
            "WineProductCategory",
            "WineGrowingZoneCode",
            "WineOperationCode",
            "DocumentType",
            "ExciseMovementEad",
            "FiscalMarkUsedFlag"};

    public FB801Decoder() {
        try {
            dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives nodes their local names and prefixes, and the XPath
            // matching and the name check below rely on both.
            dbf.setNamespaceAware(true);
            // do not resolve external entities of incoming messages
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();

            tf = TransformerFactory.newInstance();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getCodeList() {
        // The resource is read only on the first call; after that, the stored bytes are returned.
        if (codeList == null) {
            try (InputStream fis = FB801Decoder.class.getResourceAsStream(getCodeFilePath());
                 BufferedReader in = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                // The resource is decoded as UTF-8 characters and re-encoded as UTF-8 bytes, which
                // is the form later parsed from the byte array.
                codeList = IOUtils.toByteArray(in, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return codeList;
    }

    public String decodeFB801(String xmlString) throws IOException, SAXException, XPathExpressionException, TransformerException {
        Document message = db.parse(IOUtils.toInputStream(xmlString, StandardCharsets.UTF_8));

        return decodeFB801(message);
    }

    public String decodeFB801(Document message) throws IOException, SAXException, XPathExpressionException, TransformerException {
        //load coded file here into memory and create document

        Document codes = db.parse(new InputSource(new ByteArrayInputStream(getCodeList())));

        //Loop for attribute in attribute list
        for (String att : codedAttributes) {
            // The new names end in "Text" or are DateAndTimeOfValidationOfEad, and none of these
            // is in codedAttributes, so a later pass never matches elements added by an earlier
            // one.
            decodeAttributes(att, message, codes);
        }

        // The serialized string includes the added elements; the Document passed in is itself
        // changed.
        return getStringFromDocument(message);
    }


    /**
     * Every match of attName gets a new element in the matched node's namespace: ExciseMovementEad
     * gets a child, and every other name gets an element appended to its parent.
     */
    private void decodeAttributes(String attName, Document message, Document codes) throws XPathExpressionException {
        // The root element's prefix, or "ie" for a root without one, is bound to FALLBACK_NS. For
        // example, root "ie:X" gives "//ie:JourneyTime". Elements in any other namespace are not
        // matched.
        String prefix = message.getDocumentElement().getPrefix();
        if (StringUtils.isBlank(prefix)) {
            prefix = "ie";
        }
        String expression = String.format("//%s:%s", prefix, attName);

        NodeList nodeList = XPathHelper.processXPath(expression, prefix, FALLBACK_NS, message);

        for (int i = 0; i < nodeList.getLength(); i++) {

            Node node = nodeList.item(i);
            String nodeName = node.getLocalName();
            // Only nodes whose local name is exactly attName are changed.
            if (nodeName.equals(attName)) {
                // append new tag for decoded values
                String newName;
                if ("ExciseMovementEad".equals(nodeName)) {
                    newName = "DateAndTimeOfValidationOfEad";
                    Node newNode = message.createElementNS(node.getNamespaceURI(), newName);
                    // Uses today's date on the host in yyyy-MM-dd form, not a value taken from the
                    // message.
                    newNode.setTextContent(DateFormatUtils.ISO_8601_EXTENDED_DATE_FORMAT.format(Calendar.getInstance()));
                    node.appendChild(newNode);
                } else {
                    // For example, "TransportModeCode" becomes "TransportModeText", and
                    // "KindOfPackages" has no "Code", so it becomes "KindOfPackagesText".
                    newName = attName.replace("Code", "Text");
                    if (!newName.endsWith("Text")) {
                        newName += "Text";
                    }
                    Node newNode = message.createElementNS(node.getNamespaceURI(), newName);

                    //look for translation in xml file
                    if ("JourneyTimeText".equals(newName)) {
                        // Journey time is formatted directly from its value, not looked up in the
                        // code list.
                        newNode.setTextContent(at.gv.brz.zo.emcs.commons.ReportUtils.formatJourneyTime(node.getTextContent()));
                    } else if ("DestinationTypeText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_DEST_TYPE", node.getTextContent(), codes));
                    } else if ("TransportArrangementText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_TRANS_ARR", node.getTextContent(), codes));
                    } else if ("OriginTypeText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_ORIGIN_TYPE", node.getTextContent(), codes));
                    } else if ("GuarantorTypeText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_GUAR_TYPE", node.getTextContent(), codes));
                    } else if ("TransportModeText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_TRANS_MODE", node.getTextContent(), codes));
                    } else if ("TransportUnitText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_TRANS_UNIT", node.getTextContent(), codes));
                    } else if ("KindOfPackagesText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_PACKAGE_TYPE", node.getTextContent(), codes));
                    } else if ("WineProductCategoryText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_WINE_CAT", node.getTextContent(), codes));
                    } else if ("WineGrowingZoneText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_WINE_ZONE", node.getTextContent(), codes));
                    } else if ("WineOperationText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_WINE_OP", node.getTextContent(), codes));
                    } else if ("DocumentTypeText".equals(newName)) {
                        newNode.setTextContent(getCode("RD_SUPPORTING_DOC_TYPE", node.getTextContent(), codes));
                    } else if ("FiscalMarkUsedFlagText".equals(newName)) {
                        // This lookup uses the code set named "FiscalMarkUsedFlag".
                        newNode.setTextContent(getCode("FiscalMarkUsedFlag", node.getTextContent(), codes));
                    }
                    // The new element goes at the end of the parent's children, not directly after
                    // the coded element; every name in codedAttributes matches one of the branches
                    // above.
                    node.getParentNode().appendChild(newNode);
                }
            }

        }
    }

    /**
     * Returns the German ("de") text for a code within a named code set, with the code itself
     * trimmed from either end; a single space is returned when there is no entry.
     */
    private String getCode(String codeSetName, String code, Document codes) throws XPathExpressionException {
        // a quote in the code would alter the XPath expression; such a code cannot match
        if (code.contains("\"")) {
            return " ";
        }
        // The steps have no prefix, so under XPath 1.0 they match only elements in no namespace.
        String expression = "/codes/codeSet[@name=\"" + codeSetName + "\"]/code[@id=\"" + code + "\"]/de";

        String prefix = codes.getDocumentElement().getPrefix();
        String ns = codes.getDocumentElement().getNamespaceURI();

        // Only the first match is used; any duplicate entries for the same id are ignored.
        Node node = XPathHelper.processXPath(expression, prefix, ns, codes).item(0);
        String result = null;

        if (node != null) {
            result = node.getTextContent();
            // For code "A1", "A1 - Road" becomes "Road", and "Road - A1" also becomes "Road"; the
            // 3 is the length of " - ".
            if (result.startsWith(code + " - ")) {
                result = result.substring(code.length() + 3);
            }
            if (result.endsWith(" - " + code)) {
                result = result.substring(0, result.length() - code.length() - 3);
            }
            log.debug("codeSet={}, code={}, result={}", codeSetName, code, result);
        } else {
            // code not found: use a blank text
            result = " ";
        }

        return result;
    }


    private String getStringFromDocument(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        // A new identity transformer is created for each call and uses default output settings.
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }
}

/*
 * Static XML helpers that share one XPath object, one document builder and one stylesheet-based
 * transformer. processXPath binds a single prefix to a namespace, compiles the expression and
 * returns the matching nodes. removeNamespace copies a document through the stylesheet into a new
 * document. All objects are created in the static block, whose errors are only logged.
 */
package at.gv.brz.zo.emcs.fallback.report;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.extern.log4j.Log4j2;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Log4j2
public class XPathHelper {

    private static DocumentBuilderFactory dbf;
    private static DocumentBuilder db;

    private static TransformerFactory tFactory;
    private static Transformer transformer;

    private static XPathFactory factory;
    private static XPath xpath;


    static {
        // Creation runs in order, so a failure leaves that field and every later one null; for
        // example, a missing stylesheet leaves transformer null while XPath lookups still work.
        try {
            factory = XPathFactory.newInstance();
            xpath = factory.newXPath();

            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();

            tFactory = TransformerFactory.newInstance();
            // The stylesheet is compiled once and reused for every removeNamespace call.
            transformer = tFactory.newTransformer(new StreamSource(XPathHelper.class.getResourceAsStream("/removeNamespace.xslt")));
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }

    public static NodeList processXPath(String expression, String prefix, String ns, Document document) throws XPathExpressionException {
        // Each call replaces the shared XPath object's namespace context with a single binding,
        // which must be in place before compile.
        NamespaceContextImpl nsContext = new NamespaceContextImpl();
        nsContext.addNamespace(prefix, ns);
        xpath.setNamespaceContext(nsContext);
        XPathExpression compiled = xpath.compile(expression);

        log.debug("expression={}", expression);
        // The expression has to select a node-set; the result may be empty, but it is not null.
        NodeList result = (NodeList) compiled.evaluate(document, XPathConstants.NODESET);
        log.debug("nodeList.length={}, expression={}", result.getLength(), expression);

        return result;
    }

    public static Document removeNamespace(Document document) throws TransformerException {
        // The stylesheet's output goes into a new, empty document, and the source document is left
        // unchanged.
        Document tgtDoc = db.newDocument();
        DOMSource srcDom = new DOMSource(document);
        DOMResult tgtDom = new DOMResult(tgtDoc);

        transformer.transform(srcDom, tgtDom);
        return tgtDoc;
    }
}

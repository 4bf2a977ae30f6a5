/*
 * Renders FB801 reports. The message is first passed through FB801Decoder, and the decoded XML
 * then goes to fillAndExportReport with the template at fb801reportLocation and a new map of
 * default parameters. Both fields start null and must be set through the Lombok setters before any
 * report is generated.
 */
package at.gv.brz.zo.emcs.fallback.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Log4j2
@Getter
@Setter
public class FallbackReportServiceImpl extends AbstractReportService implements FallbackReportService {

    private String fb801reportLocation = null;

    private FB801Decoder fb801Decoder = null;

    @Override
    public byte[] generateFB801Report(String xml)
            throws IOException, SAXException, XPathExpressionException, ParserConfigurationException, TransformerException {
        String newXml = fb801Decoder.decodeFB801(xml);

        // When debug logging is on, the decoded XML is written to FB801.xml in the working
        // directory, replacing the file from the previous call.
        if (log.isDebugEnabled()) {
            FileUtils.writeStringToFile(new File("FB801.xml"), newXml, StandardCharsets.UTF_8);
        }

        return fillAndExportReport(fb801reportLocation, newXml, generateDefaultParams("FB801 REPORT"));
    }

    @Override
    public byte[] generateFB801Report(Document doc) throws IOException, SAXException, XPathExpressionException, ParserConfigurationException, TransformerException {
        // Unlike the string overload, this one writes no debug file.
        return fillAndExportReport(fb801reportLocation, fb801Decoder.decodeFB801(doc), generateDefaultParams("FB801 REPORT"));
    }

    private Map<String, Object> generateDefaultParams(String reportName) {
        // A new map is built for each call because fillAndExportReport adds entries to it.
        HashMap<String, Object> params = new HashMap<>();

        // The report locale is fixed to de-AT, separate from the request locale used by the XML
        // data source.
        Locale germanLocale = new Locale("de", "AT");
        params.put("REPORT_NAME", reportName);
        params.put("REPORT_LOCALE", germanLocale);
        params.put("SUBREPORT_DIR", "");

        return params;
    }
}

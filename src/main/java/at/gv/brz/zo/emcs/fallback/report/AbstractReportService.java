/*
 * Fills a compiled JasperReports template with XML data and exports the result as PDF bytes. The
 * three-argument overload builds a JRXmlDataSource from the XML string, using the current Spring
 * locale, and passes it to the four-argument overload. That overload logs the XML at debug level,
 * loads the template bytes from the classpath, adds two entries to the caller's parameter map,
 * then fills and exports. Template bytes are cached by location only when cacheJasperFiles is
 * true, and it starts false. Failures are rethrown as RuntimeException.
 */
package at.gv.brz.zo.emcs.fallback.report;

import at.gv.brz.zo.emcs.commons.BasisLegacyUtils;
import at.gv.brz.zo.emcs.commons.SimpleLineTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.apache.commons.io.IOUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Log4j2
public class AbstractReportService {

    /**
     * Compiled template bytes keyed by classpath location; read and written only when
     * cacheJasperFiles is true.
     */
    private final HashMap<String, byte[]> jasperFiles = new HashMap<String, byte[]>(10);
    private boolean cacheJasperFiles = false;

    /**
     * A failure while building the data source is wrapped in a RuntimeException, including the
     * NullPointerException a null xml causes at getBytes.
     */
    protected byte[] fillAndExportReport(String reportLocation, String xml, Map<String, Object> param) {
        JRXmlDataSource datasource = null;
        try {
            datasource = new JRXmlDataSource(new ByteArrayInputStream(
                    xml.getBytes(StandardCharsets.UTF_8)));

            // The data source uses this locale when it converts text values, so output can vary
            // with the caller's locale.
            datasource.setLocale(LocaleContextHolder.getLocale());
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }

        return fillAndExportReport(reportLocation, xml, datasource, param);
    }

    protected byte[] fillAndExportReport(String reportLocation, String xml, JRXmlDataSource datasource,
                                         Map<String, Object> param) {
        try {
            BasisLegacyUtils.writeInLinesToLog(xml, log, "debug",
                    new SimpleLineTransformer("rendering " + reportLocation, true, false));

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            ByteArrayInputStream reportStream = null;
            if (cacheJasperFiles && jasperFiles.containsKey(reportLocation)) {
                // Each call gets its own stream over the cached bytes, so calls never share a read
                // position.
                reportStream = new ByteArrayInputStream(jasperFiles.get(reportLocation));
            } else {
                // A missing resource gives a null stream, which IOUtils.toByteArray rejects; that
                // failure is wrapped below.
                try (InputStream jasperStream = this.getClass().getResourceAsStream(reportLocation)) {
                    byte[] jasperFile = IOUtils.toByteArray(jasperStream);
                    reportStream = new ByteArrayInputStream(jasperFile);
                    // The bytes go into the cache only after the whole resource has been read.
                    if (cacheJasperFiles) jasperFiles.put(reportLocation, jasperFile);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }

            // The caller's map is changed in place, so it must be mutable, and any existing values
            // under these two keys are replaced.
            param.put("PARAMETER_SUBREPORT_DIR", ".");
            // A data source obtained from the main one is exposed to the template under this name.
            param.put("PARAM_XML_DATA_SOURCE", datasource.dataSource());

            // The template is read from the stream and filled with the parameters and the main
            // data source; the PDF is then written to the in-memory buffer.
            JasperPrint print = JasperFillManager.fillReport(reportStream, param, datasource);
            JasperExportManager.exportReportToPdfStream(print, out);
            out.flush();
            return out.toByteArray();

        } catch (IOException | JRException exception) {
            throw new RuntimeException(exception);
        }
    }
}

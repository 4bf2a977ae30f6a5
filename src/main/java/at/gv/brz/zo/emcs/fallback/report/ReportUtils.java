/*
 * Gives static access to FB801 report generation. When the class loads, its static block builds
 * one service, wires in a new decoder and the template location, and sets the shared code-list
 * path. That single service is then used for every call. writeToFile stores report bytes on disk.
 */
package at.gv.brz.zo.emcs.fallback.report;

import java.io.File;
import java.io.FileOutputStream;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@Log4j2
public class ReportUtils {
    private static FallbackReportService fallbackReportService;

    static {
        fallbackReportService = new FallbackReportServiceImpl();
        FB801Decoder fb801Decoder = new FB801Decoder();
        // The path is a static setting, so it applies to every FB801Decoder instance, and it is
        // set before any decode runs.
        FB801Decoder.setCodeFilePath("/xsd/fallback/fb801.codes");
        ((FallbackReportServiceImpl) fallbackReportService).setFb801Decoder(fb801Decoder);
        ((FallbackReportServiceImpl) fallbackReportService).setFb801reportLocation("/jasper/v30/fb801r/FB801R.jasper");
    }

    public static byte[] generate(Document doc) throws Exception {
        return fallbackReportService.generateFB801Report(doc);
    }

    public static byte[] generate(String xml) throws Exception {

        return fallbackReportService.generateFB801Report(xml);
    }

    public static void writeToFile(byte[] report, File file) throws Exception {
        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(file);
            writer.write(report);
            writer.flush();
            log.info("Saving: " + file.getName() + ".");
        } finally {
            // Errors from close are dropped, while errors from write still propagate; when the
            // stream was never opened, writer is null and nothing is closed.
            IOUtils.closeQuietly(writer);
        }
    }
}

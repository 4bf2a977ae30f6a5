/*
 * Tests the fallback ReportUtils: generate turns an FB801 message, as a string or as a Document,
 * into PDF bytes, and writeToFile stores bytes on disk. The PDF text is checked for raw message
 * values as well as decoded texts. Another test switches the service logger to DEBUG and checks
 * that rendering writes the decoded XML to FB801.xml and logs it line by line. A service wired by
 * hand with a missing report resource is expected to fail.
 */
package at.gv.brz.zo.emcs.fallback.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ReportUtilsTest {

    static String example() throws Exception {
        return Files.readString(FB801DecoderTest.EXAMPLE, StandardCharsets.UTF_8);
    }

    static String pdfText(byte[] pdf) throws Exception {
        // Only page 1 is read, and runs of white space become single spaces, so expected phrases
        // match however the PDF layout breaks lines.
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).replaceAll("\\s+", " ");
    }

    @Test
    void generateFromStringShowsTheMessageAndItsDecodedTexts() throws Exception {
        String text = pdfText(ReportUtils.generate(example()));

        for (String expected : List.of("FB801 REPORT", "26ATI000000000001234X", "Weingut Beispiel KG", "Muster Getränke GmbH",
                "2 Tage", "Versender und Beförderer", "Straßenverkehr", "Fahrzeug", "Rechnung",
                "W200", "750.000", "Flasche", "Nein", "Weinbauzone B", "Keine der genannten Behandlungen",
                "W300", "120.500", "Fass", "Ja", "Weinbauzone C II", "Verwendung von Eichenholzstücken")) {
            assertTrue(text.contains(expected), expected + " missing in " + text);
        }
    }

    @Test
    void generateFromDocumentDecodesTheCallersDocument() throws Exception {
        Document document = XPathHelperTest.parse(example());

        // Passing the Document rather than a string lets the test see that the decoder adds its
        // text elements to the caller's own document.
        byte[] pdf = ReportUtils.generate(document);

        assertTrue(pdfText(pdf).contains("Straßenverkehr"));
        assertEquals(List.of("Flasche", "Fass"), FB801DecoderTest.texts(document, "KindOfPackagesText"));
    }

    @Test
    void writeToFileReplacesTheFileWithTheReport(@TempDir Path dir) throws Exception {
        File file = dir.resolve("FB801.pdf").toFile();
        // The file starts with longer content, so any leftover tail from an untruncated write
        // would make the byte comparison fail.
        Files.writeString(file.toPath(), "an older and longer report");

        ReportUtils.writeToFile(new byte[] {1, 2, 3}, file);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    void debugRenderingDumpsTheDecodedXmlAndLogsItLineByLine() throws Exception {
        // The capture appender uses the %m%n layout, so the log holds only the messages, one per
        // line, and can be searched for an exact entry.
        String logger = FallbackReportServiceImpl.class.getPackageName();
        StringWriter log = new StringWriter();
        WriterAppender appender = WriterAppender.newBuilder().setName("capture").setTarget(log)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        Configurator.setLevel(logger, Level.DEBUG);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig config = context.getConfiguration().getLoggerConfig(logger);
        config.addAppender(appender, Level.DEBUG, null);
        context.updateLoggers();
        // The dump is written to FB801.xml in the working directory; the finally block deletes it.
        File dump = new File("FB801.xml");
        try {
            ReportUtils.generate(example());

            assertTrue(Files.readString(dump.toPath()).contains("Steuerlager</DestinationTypeText>"));
            // Matches the format SimpleLineTransformer builds with numbering on and trimming off:
            // prefix, " [2]", ": ", then the untrimmed second line, whose four leading spaces
            // follow the colon's space.
            assertTrue(log.toString().contains("rendering /jasper/v30/fb801r/FB801R.jasper [2]:     <ie:Body>"), log.toString());
        } finally {
            config.removeAppender("capture");
            // Sets the level to ERROR and removes the appender, so later tests do not write dumps
            // or capture output.
            Configurator.setLevel(logger, Level.ERROR);
            dump.delete();
        }
    }

    @Test
    void missingReportLocationFails() {
        // The service is built without a container, so the decoder and the report location are set
        // through setters before the call.
        FallbackReportServiceImpl service = new FallbackReportServiceImpl();
        service.setFb801Decoder(new FB801Decoder());
        service.setFb801reportLocation("/jasper/missing.jasper");

        assertThrows(RuntimeException.class, () -> service.generateFB801Report(example()));
    }
}

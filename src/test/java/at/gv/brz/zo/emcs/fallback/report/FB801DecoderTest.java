/*
 * Tests of FB801Decoder that check the texts it writes next to coded elements, read back as
 * fallback-namespace elements. Decoding runs either on the example message file, returning a new
 * XML string that is then parsed, or on a Document built in the test, which the tests expect to be
 * changed in place. The code file path is a static setting, so it is set once before any decoder
 * is created.
 */
package at.gv.brz.zo.emcs.fallback.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class FB801DecoderTest {

    static final Path EXAMPLE = Path.of("examples/fb801.xml");

    @BeforeAll
    static void setCodeFilePath() {
        // Static on FB801Decoder, so it applies to every decoder instance the tests create
        // afterwards.
        FB801Decoder.setCodeFilePath("/xsd/fallback/fb801.codes");
    }

    /**
     * Returns the text of every element with that local name in the fallback namespace, in
     * document order, so lists can be compared directly; ReportUtilsTest uses it too.
     */
    static List<String> texts(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS(FB801Decoder.FALLBACK_NS, name);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    /**
     * Wraps the body in an ie:FB801 root bound to the fallback namespace, so body elements must
     * use the ie prefix to be found.
     */
    static Document message(String body) throws Exception {
        return XPathHelperTest.parse("<ie:FB801 xmlns:ie=\"" + FB801Decoder.FALLBACK_NS + "\">" + body + "</ie:FB801>");
    }

    @Test
    void decodesEveryCodedElementOfTheMessage() throws Exception {
        String decoded = new FB801Decoder().decodeFB801(Files.readString(EXAMPLE, StandardCharsets.UTF_8));
        Document document = XPathHelperTest.parse(decoded);

        assertEquals(List.of("Steuerlager"), texts(document, "DestinationTypeText"));
        assertEquals(List.of("2 Tage"), texts(document, "JourneyTimeText"));
        assertEquals(List.of("Versender"), texts(document, "TransportArrangementText"));
        assertEquals(List.of("Steuerlager"), texts(document, "OriginTypeText"));
        assertEquals(List.of("Versender und Beförderer"), texts(document, "GuarantorTypeText"));
        assertEquals(List.of("Straßenverkehr"), texts(document, "TransportModeText"));
        assertEquals(List.of("Fahrzeug"), texts(document, "TransportUnitText"));
        assertEquals(List.of("Rechnung"), texts(document, "DocumentTypeText"));
        // Two entries mean one text per package item, in the order the items appear in the
        // message.
        assertEquals(List.of("Flasche", "Fass"), texts(document, "KindOfPackagesText"));
        assertEquals(List.of("Nein", "Ja"), texts(document, "FiscalMarkUsedFlagText"));
        assertEquals(List.of("Wein mit g.U. oder g.g.A.", "Wein ohne g.U./g.g.A."), texts(document, "WineProductCategoryText"));
        assertEquals(List.of("Weinbauzone B", "Weinbauzone C II"), texts(document, "WineGrowingZoneText"));
        assertEquals(List.of("Keine der genannten Behandlungen", "Verwendung von Eichenholzstücken"),
                texts(document, "WineOperationText"));
        // The validation date is expected to be today's date in the ISO form LocalDate.toString
        // gives, for example 2-digit month and day.
        assertEquals(List.of(LocalDate.now().toString()), texts(document, "DateAndTimeOfValidationOfEad"));
    }

    /**
     * Same rules as formatJourneyTime in commons: 1 gives the singular, 5 and 12 the plural, and
     * W3 does not match H or D with two digits, so it comes back unchanged.
     */
    @ParameterizedTest
    @CsvSource({"H01, 1 Stunde", "H05, 5 Stunden", "D01, 1 Tag", "D12, 12 Tage", "W3, W3"})
    void formatsTheJourneyTimeInTheCallersDocument(String journeyTime, String text) throws Exception {
        Document document = message("<ie:JourneyTime>" + journeyTime + "</ie:JourneyTime>");

        new FB801Decoder().decodeFB801(document);

        assertEquals(List.of(text), texts(document, "JourneyTimeText"));
    }

    /**
     * Both an unknown code (99) and a code containing a double quote are expected to produce a
     * text of one space.
     */
    @Test
    void unknownCodeAndCodeWithQuoteGiveBlankText() throws Exception {
        Document document = message("<ie:DestinationTypeCode>99</ie:DestinationTypeCode>"
                + "<ie:TransportModeCode>3\"</ie:TransportModeCode>");

        new FB801Decoder().decodeFB801(document);

        assertEquals(List.of(" "), texts(document, "DestinationTypeText"));
        assertEquals(List.of(" "), texts(document, "TransportModeText"));
    }
}

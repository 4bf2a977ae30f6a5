package at.gv.brz.zo.emcs.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats coded EMCS values as readable German text for reports.
 */
public class ReportUtils {

    // "H" and two digits for hours, "D" and two digits for days
    private static final Pattern JOURNEY_TIME = Pattern.compile("([HD])(\\d{2})");

    /**
     * Returns the journey time as text, for example "H05" as "5 Stunden" and "D01" as "1 Tag". Any
     * other value is returned as it is.
     */
    public static String formatJourneyTime(String journeyTime) {
        Matcher matcher = JOURNEY_TIME.matcher(journeyTime);
        if (!matcher.matches()) {
            return journeyTime;
        }
        int amount = Integer.parseInt(matcher.group(2));
        if ("H".equals(matcher.group(1))) {
            return amount + (amount == 1 ? " Stunde" : " Stunden");
        }
        return amount + (amount == 1 ? " Tag" : " Tage");
    }
}

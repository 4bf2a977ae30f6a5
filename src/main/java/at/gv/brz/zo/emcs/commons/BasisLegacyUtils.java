package at.gv.brz.zo.emcs.commons;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class BasisLegacyUtils {

    /**
     * Writes the text to the logger as one entry per line, at the level that level names (for
     * example "debug"), each line passed through the transformer. Nothing is done when that level
     * is off.
     */
    public static void writeInLinesToLog(String text, Logger log, String level, SimpleLineTransformer transformer) {
        Level logLevel = Level.toLevel(level);
        if (!log.isEnabled(logLevel)) {
            return;
        }
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            log.log(logLevel, transformer.transform(lines[i], i + 1));
        }
    }
}

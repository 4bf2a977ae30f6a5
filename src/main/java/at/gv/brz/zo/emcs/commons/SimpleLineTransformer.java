package at.gv.brz.zo.emcs.commons;

/**
 * Prepares one line of a text for the log: the prefix comes first, then the line number where
 * numberLines is set, then the line, trimmed of surrounding white space where trimLines is set.
 */
public class SimpleLineTransformer {

    private final String prefix;
    private final boolean numberLines;
    private final boolean trimLines;

    public SimpleLineTransformer(String prefix, boolean numberLines, boolean trimLines) {
        this.prefix = prefix;
        this.numberLines = numberLines;
        this.trimLines = trimLines;
    }

    public String transform(String line, int lineNumber) {
        StringBuilder result = new StringBuilder(prefix);
        if (numberLines) {
            result.append(" [").append(lineNumber).append(']');
        }
        return result.append(": ").append(trimLines ? line.trim() : line).toString();
    }
}

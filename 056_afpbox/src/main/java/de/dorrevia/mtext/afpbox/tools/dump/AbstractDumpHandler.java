package de.dorrevia.mtext.afpbox.tools.dump;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.common.Sets;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Set;

/**
 * Base class for dump handlers.
 */
abstract public class AbstractDumpHandler {
    /* Additional characters which count as credible during heuristic data type analysis. */
    private static final Set<Character> ADDITIONAL_CREDIBLE_CHARS = Sets.newUnmodifiableHashSet(
                    new Character[]{'/', '\\', '=', '-', '{', '}', '(', ')', '[', ']', '@', '$', '#', '_', '.', ',', ':', ';'});

    /**
     * Maximum number of octets to be dumped for potentially large data fields.
     */
    protected static final int MAX_DUMP_SIZE = 32;

    /**
     * Stream which receives the generated dump output.
     */
    protected final Writer mWriter;

    /**
     * String for indentation.
     */
    protected final String mIndent;

    /**
     * Create an abstract dump handler.
     *
     * @param writer stream which receives the generated dump output
     * @param indent string for indentation
     */
    public AbstractDumpHandler(Writer writer, String indent) {
        // Wrapped in a PrintWriter, so failures of the underlying writer are recorded in its error
        // flag instead of being thrown. Subclass writes that declare IOException therefore never
        // receive them.
        mWriter = new PrintWriter(writer);
        mIndent = indent;
    }

    /**
     * Dump a byte array as text.
     * This method calculates for the raw octets a probable textual representation interpreted using different character
     * sets (IBM500, ASCII) using a simple heuristic approach. After that, the variant with the highest credibility is
     * chosen. The octets containing the text variant are not modified. The dumped octets are formatted as a hexadecimal string.
     *
     * @param text octets containing the text to be dumped
     * @return String containing the decoded text formatted as string together with a hexadecimal encoded presentation of the original octets
     */
    protected String dumpBytesAsText(byte[] text) {
        // Decoding never throws, because bytes without a mapping become replacement characters,
        // which count as not credible. Both variants are always decoded, even when only the hex
        // form is printed.
        String textAsIBM500 = new String(text, AFPCharsets.IBM_500);
        String textAsASCII = new String(text, AFPCharsets.US_ASCII);
        double credibilityIBM500 = calculateCredibility(textAsIBM500);
        double credibilityASCII = calculateCredibility(textAsASCII);
        String hexDump = HexDataUtil.bytesToHex(text, MAX_DUMP_SIZE);

        // IBM_500 wins ties, and a variant needs at least half credible weight. An empty array
        // gives NaN for both, so every comparison fails and only the hex dump remains.
        if (credibilityIBM500 >= 0.5 && credibilityIBM500 >= credibilityASCII) {
            return String.format("(IBM_500: %s) [%s]", FormatUtil.formatString(textAsIBM500), hexDump);
        } else if (credibilityASCII >= 0.5) {
            return String.format("(ASCII: %s) [%s]", FormatUtil.formatString(textAsASCII), hexDump);
        } else {
            return String.format("[%s]", hexDump);
        }
    }

    /**
     * Returns the weighted share of credible characters, from 0 to 1. Example: two ASCII letters,
     * one non-ASCII letter and '?' give (1 + 1 + 0.8 + 0) / 4 = 0.7.
     */
    private double calculateCredibility(String text) {
        double credibleWeight = 0;
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char  c = text.charAt(i);

            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c) || ADDITIONAL_CREDIBLE_CHARS.contains(c)) {
                // Non-ASCII letters weigh less, so a decoding that yields plain ASCII beats one of
                // the same length that yields accented letters.
                if (c < 0x80) {
                    credibleWeight += 1;
                } else {
                    credibleWeight += 0.8;
                }
            }
        }

        return credibleWeight / length;
    }

}

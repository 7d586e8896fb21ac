/*
 * Resolves PCL typeface numbers to readable names by splitting each number into a vendor part (the
 * bits above the low 12) and a typeface base (the low 12 bits). Vendor names come from a fixed
 * table, and base names are loaded once by the static initializer from the typeface.list resource
 * next to this class. toString joins both lookups into one label.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PCLTypefaces {
    // ----------------------
    // | MASK_VENDOR_ID     |
    // |--------------------|
    // | MASK_TYPEFACE_BASE |
    // ----------------------

    public static final int MASK_VENDOR_ID = ~0x0fff;
    /**
     * Insertion-ordered map from the masked vendor bits to a vendor name; a key is only found if
     * it is a multiple of 0x1000, because getVendorName clears the low 12 bits.
     */
    private static final Map<Integer, String> VENDOR_NAMES = new LinkedHashMap<>();
    static {
        // @formatter:off

        // Vendor IDs occupy the bits above the typeface base.
        // For example, the AGFA entry, 4,096 decimal, equals 0x1000 hexadecimal.
        VENDOR_NAMES.put(0x1000, "AGFA");
        VENDOR_NAMES.put(0x2000, "Bitstream Inc.");
        VENDOR_NAMES.put(0x3000, "Linotype Company");
        VENDOR_NAMES.put(0x4000, "Monotype Corporation");
        VENDOR_NAMES.put(0x5000, "Adobe Systems");
        VENDOR_NAMES.put(0x7000, "Bigelow & Holmes");

        // @formatter:on
    }

    public static final int MASK_TYPEFACE_BASE = 0x0fff;

    private static final String KEY_TYPEFACE_NUMBER = "typefaceNumber";

    private static final String GROUP_TYPEFACE_NUMBER = "(?<" + KEY_TYPEFACE_NUMBER + ">[0-9]++)\\s++";

    private static final String KEY_NAME = "name";

    private static final String GROUP_NAME = "(?<" + KEY_NAME + ">.++)";

    /**
     * A valid line is a decimal number, one or more blanks, then the name up to the end of the
     * line, e.g. "4101 Some Name" gives number 4101 and name "Some Name".
     */
    private static final Pattern PATTERN_LINE_RESOURCE_FILE = Pattern.compile(
            GROUP_TYPEFACE_NUMBER + GROUP_NAME);

    /**
     * Maps a typeface base to every name listed for it, in file order; a number that appears on
     * several lines collects several names.
     */
    private static final Map<Integer, List<String>> TYPEFACE_NAMES;

    static {
        TYPEFACE_NAMES = new LinkedHashMap<>();

        try (InputStream in = PCLTypefaces.class.getResourceAsStream("typeface.list");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }

                Matcher matcher = PATTERN_LINE_RESOURCE_FILE.matcher(line);
                // Any non-empty line that does not fit the pattern throws from the static
                // initializer, so class initialization fails instead of skipping the entry.
                if (!matcher.matches()) {
                    throw new IllegalStateException("Error reading typeface list: invalid file format.");
                }

                int typefaceNumber = Integer.parseInt(matcher.group(KEY_TYPEFACE_NUMBER), 10);
                String typefaceName = matcher.group(KEY_NAME);

                TYPEFACE_NAMES.computeIfAbsent(typefaceNumber, k -> new ArrayList<>()).add(typefaceName);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error reading typeface list.", e);
        }
    }

    private PCLTypefaces() {
    }

    public static String toString(int typefaceNumber) {
        String vendorName = getVendorName(typefaceNumber);
        List<String> typefaceNames = getTypefaceNames(typefaceNumber);

        // With one name and a known vendor the result is "N (Name from Vendor)"; several names
        // print as a bracketed list; with no names only the number is printed, even when the
        // vendor is known.
        return Integer.toString(typefaceNumber) + (!typefaceNames.isEmpty() ?
                " (" + (typefaceNames.size() == 1 ? typefaceNames.get(0) : typefaceNames) +
                        (vendorName != null ? " from " + vendorName : "") + ")" : "");
    }

    public static List<String> getTypefaceNames(int typefaceNumber) {
        // Only the low 12 bits are looked up, so the vendor bits do not change which names are
        // found; an unknown base gives an empty list, not null.
        int typefaceBase = typefaceNumber & PCLTypefaces.MASK_TYPEFACE_BASE;

        return TYPEFACE_NAMES.getOrDefault(typefaceBase, Collections.emptyList());
    }

    public static String getVendorName(int typefaceNumber) {
        int vendorID = typefaceNumber & PCLTypefaces.MASK_VENDOR_ID;

        return VENDOR_NAMES.get(vendorID);
    }

}

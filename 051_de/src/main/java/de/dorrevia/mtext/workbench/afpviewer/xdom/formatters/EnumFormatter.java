/*
 * Turns an enum-like value into display text: a null value shows as "-", and any other value is
 * rendered with String.valueOf and passed to StringUtils.formatEnum together with the two keyword
 * lists below and the shared replacement table.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EnumFormatter extends ValueFormatter {

    /**
     * Both lists are filled once in static blocks and shared by every instance; they are plain
     * mutable lists handed to each formatEnum call.
     */
    private static final List<String> IGNORED_KEYWORDS = new ArrayList<String>();

    static {
        IGNORED_KEYWORDS.add("YCrCb");
        IGNORED_KEYWORDS.add("YCbCr");
    }

    private static final List<String> UPPERCASE_KEYWORDS = new ArrayList<String>();

    static {
        UPPERCASE_KEYWORDS.add("id");
        UPPERCASE_KEYWORDS.add("gid");
        UPPERCASE_KEYWORDS.add("rgb");
        UPPERCASE_KEYWORDS.add("cmyk");
        UPPERCASE_KEYWORDS.add("ips");
        UPPERCASE_KEYWORDS.add("ebcdic");
        UPPERCASE_KEYWORDS.add("gcgid");
        UPPERCASE_KEYWORDS.add("ascii");
        UPPERCASE_KEYWORDS.add("cmap");
    }

    public EnumFormatter(Object object) {
        super(object == null ? "-" : StringUtils.formatEnum(String.valueOf(object), UPPERCASE_KEYWORDS, IGNORED_KEYWORDS, StringUtils.REPLACE_KEYWORDS));
    }

}

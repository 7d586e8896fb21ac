/*
 * Converts between Java charsets and integer codepage or CCSID numbers in both directions, for
 * static use only. A fixed exception table built in the static block is checked first. Otherwise a
 * number becomes the charset name "cp" plus the number, resolved by the JRE. In reverse, a
 * charset's aliases are searched for "cp" followed by digits. Each lookup failure surfaces as
 * AFPCharsetException.
 */
package de.dorrevia.mtext.afpbox.common;

import de.dorrevia.mtext.afpbox.exceptions.AFPCharsetException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maps between charsets (codepages) and CCSIDs.
 * This class knows important aliases and synonyms.
 *
 */
public class AFPCharsets {

    private static final String CHARSET_PREFIX_CODEPAGE = "cp";

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset UTF_16_BE = Charset.forName("UTF-16BE");

    public static final Charset US_ASCII = Charset.forName("US-ASCII");
    public static final Charset IBM_500 = Charset.forName("IBM500");

    private static final Map<Integer, Charset> EXCEPTIONS_CODEPAGE_TO_CHARSET;
    private static final Map<Charset, Integer> EXCEPTIONS_CHARSET_TO_CODEPAGE;
    private static final Map<Integer, Charset> EXCEPTIONS_CCSID_TO_CHARSET;
    private static final Map<Charset, Integer> EXCEPTIONS_CHARSET_TO_CSSID;
    static {
        EXCEPTIONS_CODEPAGE_TO_CHARSET = new HashMap<Integer, Charset>();
        EXCEPTIONS_CHARSET_TO_CODEPAGE = new HashMap<Charset, Integer>();
        EXCEPTIONS_CCSID_TO_CHARSET = new HashMap<Integer, Charset>();
        EXCEPTIONS_CHARSET_TO_CSSID = new HashMap<Charset, Integer>();
        // Only the first number in each list maps back. UTF-8 accepts codepages 1208, 1209, 65001
        // and 4110, but charsetToCodepage(UTF_8) gives 1208.
        addCharsetException(US_ASCII, Arrays.asList(367), Arrays.asList(367));
        addCharsetException(UTF_8, Arrays.asList(1208, 1209, 65001, 4110), Arrays.asList(1208, 1209));
        addCharsetException(UTF_16_BE, Arrays.asList(1200, 1201), Arrays.asList(1200, 1201));
    }

    /**
     * Both lists must be non-empty because get(0) is read. Registering the same charset again
     * would overwrite its reverse entries.
     */
    private static void addCharsetException(
            Charset charset, List<Integer> codepages, List<Integer> ccsids)
    {
        for (int codepage: codepages)
          EXCEPTIONS_CODEPAGE_TO_CHARSET.put(codepage, charset);
        EXCEPTIONS_CHARSET_TO_CODEPAGE.put(charset, codepages.get(0));

        for (int ccsid: ccsids)
          EXCEPTIONS_CCSID_TO_CHARSET.put(ccsid, charset);
        EXCEPTIONS_CHARSET_TO_CSSID.put(charset, ccsids.get(0));
    }


    private AFPCharsets() { }


    /**
     * A CCSID missing from the exception table is treated as a codepage number, so 500 is looked
     * up as "cp500".
     */
    public static Charset ccsidToCharset(int ccsid) throws AFPException
    {
        Charset charset = EXCEPTIONS_CCSID_TO_CHARSET.get(ccsid);
        if (charset == null)
          charset = jreCodepageToCharset(ccsid);
        return charset;
    }


    public static Charset codepageToCharset(int codepage) throws AFPException
    {
        Charset charset = EXCEPTIONS_CODEPAGE_TO_CHARSET.get(codepage);
        if (charset == null)
          charset = jreCodepageToCharset(codepage);
        return charset;
    }


    private static Charset jreCodepageToCharset(int codepage) throws AFPException
    {
        try {
            return Charset.forName(CHARSET_PREFIX_CODEPAGE + codepage);
        } catch (UnsupportedCharsetException e) {
            throw new AFPCharsetException(e);
        }
    }


    /**
     * Without an exception entry, the CCSID returned is the codepage number found among the
     * charset's aliases.
     */
    public static int charsetToCCSID(Charset charset) throws AFPException
    {
        Integer ccsid = EXCEPTIONS_CHARSET_TO_CSSID.get(charset);
        if (ccsid == null)
          ccsid = jreCharsetToCodepage(charset);
        return ccsid;
    }


    public static int charsetToCodepage(Charset charset) throws AFPException
    {
        Integer ccsid = EXCEPTIONS_CHARSET_TO_CODEPAGE.get(charset);
        if (ccsid == null)
          ccsid = jreCharsetToCodepage(charset);
        return ccsid;
    }


    private static int jreCharsetToCodepage(Charset charset) throws AFPException
    {
        Set<String> aliases = charset.aliases();
        // The first alias in sorted order that starts with "cp" followed by a decimal number wins,
        // so "cp1047" gives 1047. Aliases with other text after "cp" are skipped.
        for (String alias: new TreeSet<String>(aliases))
        {
            // Aliases are lower-cased with a fixed locale, so "CP037" also matches and parses to
            // 37.
            if (alias.toLowerCase(Locale.US).startsWith(CHARSET_PREFIX_CODEPAGE))
            {
                try {
                    return Integer.parseInt(alias.substring(2), 10);
                } catch (NumberFormatException e) {
                    // not a numeric codepage alias, try the next one
                }
            }
        }
        // This is reached when the charset has no alias of the form "cp" plus a number.
        throw new AFPCharsetException(new UnsupportedCharsetException(charset.displayName()));
    }

}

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

/**
 * Commonly used AFP character sets and mapping methods.
 */
public class AFPCharsets {
    /**
     * JRE charset names are built as this prefix plus the number. Example: 500 gives "cp500".
     */
    private static final String CHARSET_PREFIX_CODEPAGE = "cp"; //$NON-NLS-1$

    /**
     * Charset "UTF-8"
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8"); //$NON-NLS-1$
    /**
     * Charset "UTF-16BE"
     */
    public static final Charset UTF_16_BE = Charset.forName("UTF-16BE"); //$NON-NLS-1$
    /**
     * Charset "US-ASCII"
     */
    public static final Charset US_ASCII = Charset.forName("US-ASCII"); //$NON-NLS-1$
    /**
     * Charset "IBM500"
     */
    public static final Charset IBM_500 = Charset.forName("IBM500"); //$NON-NLS-1$

    /**
     * These maps take priority over the JRE name lookup in both directions.
     */
    private static final Map<Integer, Charset> EXCEPTIONS_CODEPAGE_TO_CHARSET = new HashMap<Integer, Charset>();
    private static final Map<Charset, Integer> EXCEPTIONS_CHARSET_TO_CODEPAGE = new HashMap<Charset, Integer>();
    private static final Map<Integer, Charset> EXCEPTIONS_CCSID_TO_CHARSET = new HashMap<Integer, Charset>();
    private static final Map<Charset, Integer> EXCEPTIONS_CHARSET_TO_CSSID = new HashMap<Charset, Integer>();

    static {
        // Example: UTF-8 maps back to codepage 1208 and CCSID 1208. Codepages 65001 and 4110
        // resolve to UTF-8 only as codepages, not as CCSIDs.
        addCharsetException(US_ASCII, Arrays.asList(367), Arrays.asList(367));
        addCharsetException(UTF_8, Arrays.asList(1208, 1209, 65001, 4110), Arrays.asList(1208, 1209));
        addCharsetException(UTF_16_BE, Arrays.asList(1200, 1201), Arrays.asList(1200, 1201));
    }

    private AFPCharsets() {

    }

    /**
     * Register an exception mapping to Charset for the given codespage and CCSID. For charset to codespage mapping, the first value of
     * the list of codepages is used.
     * 
     * @param charset
     *            the charset
     * @param codepages
     *            codespages
     * @param ccsids
     *            ccsids
     */
    private static void addCharsetException(Charset charset, List<Integer> codepages, List<Integer> ccsids) {
        for (int codepage : codepages) {
            EXCEPTIONS_CODEPAGE_TO_CHARSET.put(codepage, charset);
        }
        // The first list entry is the one returned for reverse lookups. An empty list would fail
        // with IndexOutOfBoundsException during class initialization.
        EXCEPTIONS_CHARSET_TO_CODEPAGE.put(charset, codepages.get(0));
        for (int ccsid : ccsids) {
            EXCEPTIONS_CCSID_TO_CHARSET.put(ccsid, charset);
        }
        EXCEPTIONS_CHARSET_TO_CSSID.put(charset, ccsids.get(0));
    }

    /**
     * Convert the given CCSID to a Charset.
     * 
     * @param ccsid
     *            the CCSID
     * @return the charset
     * @throws AFPException
     *             for an unsupported CCSID/Codespage
     */
    public static Charset ccsidToCharset(int ccsid) throws AFPException {
        Charset charset = EXCEPTIONS_CCSID_TO_CHARSET.get(ccsid);
        if (charset == null) {
            // With no exception entry, the CCSID number is used directly as a codepage number for
            // the JRE name.
            charset = jreCodepageToCharset(ccsid);
        }
        return charset;
    }

    /**
     * Convert the given codepage to a Charset.
     * 
     * @param codepage
     *            the codepage
     * @return the charset
     * @throws AFPException
     *             for an unsupported CCSID/Codespage
     */
    public static Charset codepageToCharset(int codepage) throws AFPException {
        Charset charset = EXCEPTIONS_CODEPAGE_TO_CHARSET.get(codepage);
        if (charset == null) {
            charset = jreCodepageToCharset(codepage);
        }
        return charset;
    }

    private static Charset jreCodepageToCharset(int codepage) throws AFPException {
        try {
            return Charset.forName(CHARSET_PREFIX_CODEPAGE + codepage); //$NON-NLS-1$
        }
        catch (UnsupportedCharsetException e) {
            throw new AFPCharsetException(e);
        }
    }

    /**
     * Convert the given Charset to the CCSID.
     * 
     * @param charset
     *            the charset
     * @return the CCSID
     * @throws AFPException
     *             if the charset was not found
     */
    public static int charsetToCCSID(Charset charset) throws AFPException {
        Integer ccsid = EXCEPTIONS_CHARSET_TO_CSSID.get(charset);
        if (ccsid == null) {
            ccsid = jreCharsetToCodepage(charset);
        }
        return ccsid;
    }

    /**
     * Convert the given Charset to the codepage.
     * 
     * @param charset
     *            the charset
     * @return the codepage
     * @throws AFPException
     *             if the charset was not found
     */
    public static int charsetToCodepage(Charset charset) throws AFPException {
        Integer ccsid = EXCEPTIONS_CHARSET_TO_CODEPAGE.get(charset);
        if (ccsid == null) {
            ccsid = jreCharsetToCodepage(charset);
        }
        return ccsid;
    }

    /**
     * Reverse lookup through the aliases: the first alias starting with "cp" wins, and the two
     * characters after it are stripped. Example: "cp1047" gives 1047. Alias set order is not
     * defined. A non-numeric suffix throws NumberFormatException.
     */
    private static int jreCharsetToCodepage(Charset charset) throws AFPException {
        Set<String> aliases = charset.aliases();
        for (String alias : aliases) {
            if (alias.toLowerCase(Locale.US).startsWith(CHARSET_PREFIX_CODEPAGE)) {
                return Integer.parseInt(alias.substring(2), 10);
            }
        }
        // This is reached when no alias has the "cp" prefix.
        throw new AFPCharsetException(new UnsupportedCharsetException(charset.displayName()));
    }
}

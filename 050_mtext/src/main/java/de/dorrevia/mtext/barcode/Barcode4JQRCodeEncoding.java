/*
 * Maps each selectable QR code content encoding to a Java charset name via getEncoding, which
 * every constant overrides with its own fixed string. DEFAULT alone yields null instead of a name,
 * so a caller can tell "no explicit encoding" apart from a chosen charset. The other names mix
 * canonical names (UTF-8, ISO-8859-x) with older java.io aliases (SJIS, Cp125x,
 * UnicodeBigUnmarked).
 */
package de.dorrevia.mtext.barcode;

public enum Barcode4JQRCodeEncoding {

    DEFAULT {

        // Returns null rather than a name, so callers must check for null before handing the
        // result to something like Charset.forName, which rejects null.
        public String getEncoding() {
            return null;
        }
    },

    UTF_8 {

        public String getEncoding() {
            return "UTF-8";
        }
    },

    ISO_8859_1 {

        public String getEncoding() {
            return "ISO-8859-1";
        }
    },

    ISO_8859_2 {

        public String getEncoding() {
            return "ISO-8859-2";
        }
    },

    ISO_8859_3 {

        public String getEncoding() {
            return "ISO-8859-3";
        }
    },

    ISO_8859_4 {

        public String getEncoding() {
            return "ISO-8859-4";
        }
    },

    ISO_8859_5 {

        public String getEncoding() {
            return "ISO-8859-5";
        }
    },

    ISO_8859_6 {

        public String getEncoding() {
            return "ISO-8859-6";
        }
    },

    ISO_8859_7 {

        public String getEncoding() {
            return "ISO-8859-7";
        }
    },

    ISO_8859_8 {

        public String getEncoding() {
            return "ISO-8859-8";
        }
    },

    ISO_8859_9 {

        public String getEncoding() {
            return "ISO-8859-9";
        }
    },

    ISO_8859_10 {

        public String getEncoding() {
            return "ISO-8859-10";
        }
    },

    ISO_8859_11 {

        public String getEncoding() {
            return "ISO-8859-11";
        }
    },

    ISO_8859_13 {

        public String getEncoding() {
            return "ISO-8859-13";
        }
    },

    ISO_8859_14 {

        public String getEncoding() {
            return "ISO-8859-14";
        }
    },

    ISO_8859_15 {

        public String getEncoding() {
            return "ISO-8859-15";
        }
    },

    ISO_8859_16 {

        public String getEncoding() {
            return "ISO-8859-16";
        }
    },

    SJIS {

        // SJIS is a Java alias for Shift_JIS, not its canonical name.
        public String getEncoding() {
            return "SJIS";
        }
    },

    CP1250 {

        // Cp-prefixed names are the java.io names for the windows-125x code pages; java.nio
        // accepts them as aliases too.
        public String getEncoding() {
            return "Cp1250";
        }
    },

    CP1251 {

        public String getEncoding() {
            return "Cp1251";
        }
    },

    CP1252 {

        public String getEncoding() {
            return "Cp1252";
        }
    },

    CP1256 {

        public String getEncoding() {
            return "Cp1256";
        }
    },

    CP437 {

        public String getEncoding() {
            // Cp437 is the java.io name for the IBM PC code page IBM437.
            return "Cp437";
        }
    },

    UNICODE_BIG_UNMARKED {

        public String getEncoding() {
            // UnicodeBigUnmarked is the java.io name for UTF-16 big-endian written without a
            // byte-order mark, equivalent to UTF-16BE.
            return "UnicodeBigUnmarked";
        }
    },

    US_ASCII {

        public String getEncoding() {
            return "US-ASCII";
        }
    },

    BIG5 {

        public String getEncoding() {
            return "Big5";
        }
    },

    GB18030 {

        public String getEncoding() {
            return "GB18030";
        }
    };

    /**
     * Abstract, so each constant, including any added later, must supply its own body or the enum
     * will not compile.
     */
    public abstract String getEncoding();
}

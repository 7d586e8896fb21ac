package de.dorrevia.mtext.fop.render.txt;

import de.dorrevia.mtext.fop.render.Generator;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Normalizer;

/**
 * Generates txt output. Optionally the generator converts unicode chars to corresponding
 * ascii char representations (dashes, special quotes, accents) using accent normalization.
 */
public class TXTGenerator extends Generator {

    private final boolean mConvertToAscii;

    /**
     * Creates the generator.
     * @param out the OutputStream to write to
     * @param convertToAscii If true convert unicode chars to ascii char representation using
     *            accent normalization.
     */
    public TXTGenerator(OutputStream out, boolean convertToAscii) {
        super(out);
        this.mConvertToAscii = convertToAscii;
    }

    /**
     * Anything that is not lowercase counts as uppercase, including digits, spaces and the ' '
     * used at the end of the string.
     */
    private boolean resolveUppercase(char nextChar) {
        if (Character.isLowerCase(nextChar)) {
            return false;
        }
        return true;
    }

    /**
     * Writes a String to the OutputStream.
     * @param str the String to write
     * @param encoding the char encoding
     * @throws IOException In case of an I/O problem
     */
    @Override
    public void write(String str, String encoding) throws IOException {
        if (mConvertToAscii) {
            // NFKD splits accented letters into a base letter and a combining mark, for example
            // "ä" becomes "a" plus U+0308. Compatibility forms are also split, so a ligature like
            // "ﬁ" becomes "fi".
            str = Normalizer.normalize(str, Normalizer.Form.NFKD);
            StringBuilder result = new StringBuilder(str.length());
            // Starts at 0, so a diaeresis at the very start matches no case and is dropped.
            char prev = 0;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Characters up to 127 pass through unchanged.
                if (c <= 127) {
                    result.append(c);
                } else {
                    switch (c) {
                    case 0x00AD: // Soft hyphen
                    case 0x2010: // Hyphen
                    case 0x2011: // Non breaking hyphen
                    case 0x2012: // Figure dash
                    case 0x2013: // En dash
                    case 0x2014: // Em dash
                    case 0x2015: // Horizontal bar
                        result.append('-');
                        break;
                    
                    case 0x00AB: // Left pointing double angle quotation mark
                    case 0x2039: // Left pointing single angle quotation mark
                        result.append('<');
                        break;
                    
                    case 0x00BB: // Right pointing double angle quotation mark
                    case 0x203A: // Right pointing single angle quotation mark
                        result.append('>');
                        break;
                    
                    // NFKD leaves ß unchanged, so it needs its own mapping.
                    case 0x00DF: // Double 's' in German
                        result.append('s').append('s');
                        break;

                    // After a, o or u the diaeresis becomes "e", so "ä" turns into "ae". After an
                    // uppercase base letter the case follows the next char: "Ärger" becomes
                    // "Aerger" and "ÄRGER" becomes "AERGER". After any other letter the mark is
                    // dropped, so "ë" becomes "e".
                    case 0x0308: { // Combining accent diaeresis 
                        switch (prev) {
                            case 'A':
                            case 'O':
                            case 'U': {
                                // check for next char, if upper or lowercase E
                                char nextChar = i + 1 < str.length() ? str.charAt(i + 1) : ' ';
                                if (resolveUppercase(nextChar)) {
                                    result.append('E');
                                } else {
                                    result.append('e');
                                }
                                break;
                            }
                            case 'a':
                            case 'o':
                            case 'u':
                                result.append('e');
                                break;
                        }
                        break;
                    }

                    case 0x2018: // Left single quotation mark
                    case 0x2019: // Right single quotation mark (also apostroph)
                    case 0x201A: // Single low-9 quotation mark
                    case 0x201B: // Single high-reversed-9 quotation mark
                    case 0x2E02: // Left substitution bracket
                    case 0x2E03: // Right substitution bracket
                    case 0x2E04: // Left dotted substitution bracket
                    case 0x2E05: // Right dotted substitution bracket
                    case 0x2E09: // Left transposition bracket
                    case 0x2E0A: // Right transposition bracket
                    case 0x2E0C: // Left raised omission bracket
                    case 0x2E0D: // Right raised omission bracket
                    case 0x2E1C: // Left low paraphrase bracket
                    case 0x2E1D: // Right low paraphrase bracket
                        result.append('\'');
                        break;

                    case 0x201C: // Left double quotation mark
                    case 0x201D: // Right double quotation mark
                    case 0x201E: // Double low-9 quotation mark
                    case 0x201F: // Double high-reversed-9 quotation
                        result.append('"');
                        break;

                    case 0x2045: // Left square bracket with quill
                        result.append('[');
                        break;

                    case 0x2046: // Right square bracket with quill
                        result.append(']');
                        break;

                    case 0x20AC: // Euro symbol
                        result.append("EUR");
                        break;

                    case 0x2E20: // Left vertical bar
                    case 0x2E21: // Right vertical bar
                        result.append('|');
                        break;
                        
                    // All other non-ASCII chars are dropped, so the output can be shorter than the
                    // input.
                    default:
                        break;
                    }
                }
                // prev holds the last decomposed char, including non-ASCII ones, so a diaeresis
                // only pairs with the char directly before it.
                prev = c;
            }
            str = result.toString();
        }
        super.write(str, encoding);
    }
}

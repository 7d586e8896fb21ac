package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.io.IOException;
import java.text.CharacterIterator;
import java.util.Iterator;
import java.util.Map;

import org.apache.fontbox.cmap.CMap;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

public class FontUtils {

    public interface EncodingEntryHandler {

        void processFontEncodingEntry(int code, Character unicode, String glpyhName)
                throws IOException;
    }
    /**
     * Simplified helper method allowing conversion of a CharacterIterator to a String.
     *
     * @param ci {@link java.text.CharacterIterator} object to convert.
     * @return string containing all character of the given {@link java.text.CharacterIterator}.
     */
    public static String iteratorToString(CharacterIterator ci) {
        StringBuilder sb = new StringBuilder();
        // The loop ends at the first DONE. An empty iterator returns DONE from first(), giving an
        // empty string.
        for (char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Alternative {@link java.text.CharacterIterator} converter method. In difference to
     * {@link #iteratorToString(CharacterIterator)} it is possible to specify start and end index.
     *
     * @param ci {@link java.text.CharacterIterator} object to convert.
     * @param begin the start index.
     * @param end the end index.
     * @return string containing all character of the given {@link java.text.CharacterIterator}.
     */
    public static String iteratorToString(CharacterIterator ci, int begin, int end) {
        StringBuilder sb = new StringBuilder();
        // end is exclusive: begin 2 and end 5 copy the characters at 2, 3 and 4. If begin >= end
        // the result is empty, but setIndex(begin) still runs and requires a valid index.
        for (char c = ci.setIndex(begin); begin < end; begin++, c = ci.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * {@link CharacterIterator} can only handle a single character. In some cases (PDType0Font) it
     * is possible that an encoded String is resolved to multiple Unicode characters. While
     * {@link CharacterIterator} isn't capable of handling this the next best method is to use
     * {@link Character} where possible and handle the {@link String} otherwise.
     *
     * @param unicode a {@link String} containing the resolved unicode character(s) from the encoded
     * input string or code.
     * @return a {@link Character} object if the {@link String} is containing exactly one Character
     * or null if not.
     */
    public static Character unicodeSequenceToChar(String unicode) {
        // Null, empty and multi-character sequences all give null. This includes a supplementary
        // character stored as a surrogate pair.
        if (unicode != null && unicode.length() == 1) {
            return unicode.charAt(0);
        }
        return null;
    }

    /**
     * Resolves the unicode character(s) of a code using the CMapUCS2 instance of the
     * PDType0Font object.
     *
     * @param type0Font to resolve the character.
     * @param code of the character to resolve.
     *
     * @return the unicode character (sequence) for the given code if one could be found, null
     * otherwise.
     */
    public static String codeToUnicode(PDType0Font type0Font, int code) {
        CMap cmap = type0Font.getCMapUCS2();

        // Without a UCS2 CMap no lookup is attempted.
        if (cmap == null) {
            return null;
        }

        // The code is mapped to a CID first, and the CMap is queried with that CID.
        int cid = type0Font.codeToCID(code);

        return cmap.toUnicode(cid);
    }

    /**
     * Helper method to handle simple font encoding while working around encoding issues.
     *
     * @param simpleFont a {@link PDSimpleFont} instance.
     * @param callback a {@link org.apache.fop.render.pdf.apachepdfbox.font.awt.FontUtils.EncodingEntryHandler} implementation.
     */
    public static void processFontEncoding(PDSimpleFont simpleFont,
            EncodingEntryHandler callback) {
        Map<Integer, String> codeToName = simpleFont.getEncoding().getCodeToNameMap();
        GlyphList glyphList = simpleFont.getGlyphList();
        Iterator<Map.Entry<Integer, String>> codeToNameIterator = codeToName.entrySet().iterator();

        // Only Type1, Type1C and Type3 fonts get the period-free name tried first. Other simple
        // fonts use the name as given.
        boolean psFont = simpleFont instanceof PDType1CFont
                || simpleFont instanceof PDType1Font
                || simpleFont instanceof PDType3Font;
        Character unicode = null;
        while (codeToNameIterator.hasNext()) {
            Map.Entry<Integer, String> codeToNameEntry = codeToNameIterator.next();
            int code = codeToNameEntry.getKey();

            // Negative codes are skipped without calling the handler.
            if (code >= 0) {
                String unicodeSequence = null;
                String glpyhName = codeToNameEntry.getValue();
                if (psFont) {
                    // Glyph names of PS fonts may contain periods (e.g. A.sc); try to resolve
                    // the name without them first.
                    String newGlpyhName = removePeriodFromGlyphName(glpyhName);
                    unicodeSequence = glyphList.toUnicode(newGlpyhName);
                }

                // The full name is used when the font is not a PS font or the stripped name
                // resolved to nothing.
                if (unicodeSequence == null) {
                    unicodeSequence = glyphList.toUnicode(glpyhName);
                }

                // Simple font can only have a single character per code.
                unicode = FontUtils.unicodeSequenceToChar(unicodeSequence);

                try {
                    // unicode may be null when the name maps to no single character. The handler
                    // is still called for that code.
                    callback.processFontEncodingEntry(code, unicode, glpyhName);
                } catch (IOException except) {
                    // Entries failing in the handler are skipped.
                }
            }
        }
    }

    /**
     * Removes all period (.) characters from the given {@link String}.
     *
     * @param glpyhName the glyph name.
     * @return the glyph name without periods, or null if the name contains no period after its
     * first character.
     */
    private static String removePeriodFromGlyphName(String glpyhName) {
        if (glpyhName == null) {
            return null;
        }

        // idx > 0 requires a period after the first character. "A.sc" gives "Asc" and "a.b.c"
        // gives "abc", while ".notdef" gives null because its first period is at index 0.
        int idx = glpyhName.indexOf('.');
        if (idx > 0) {
            // At least one period is dropped, so length - 1 is enough capacity.
            StringBuilder result = new StringBuilder(glpyhName.length() - 1);
            for (int i = 0; i < glpyhName.length(); i++) {
                char c = glpyhName.charAt(i);
                if (c != '.') {
                    result.append(c);
                }
            }
            return result.toString();
        }

        return null;
    }
}

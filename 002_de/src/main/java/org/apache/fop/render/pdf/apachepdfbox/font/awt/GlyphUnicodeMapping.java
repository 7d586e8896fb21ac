/*
 * Keeps a two-way lookup between glyph codes and single Unicode characters. addMapping fills both
 * directions, but each direction keeps its first entry and only logs a conflict at debug level.
 * Because each direction is checked on its own, the two directions can disagree. Unlike the name
 * mapping, code 0 is accepted here.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.fonts.ConversionTable;

/**
 * Class wrapping the glyph code to unicode mapping.
 * 
 * @see PDFontAWT
 */
public class GlyphUnicodeMapping {

    protected static Log log = LogFactory.getLog(GlyphUnicodeMapping.class);

    private ConversionTable<Integer> mFromUnicodeMap = null;
    private ConversionTable<Character> mFromCodeMap = null;

    protected GlyphUnicodeMapping() {
        mFromUnicodeMap = new ConversionTable<Integer>();
        mFromCodeMap = new ConversionTable<Character>();
    }

    /**
     * Builds new tables from the source's contents.
     */
    protected GlyphUnicodeMapping(GlyphUnicodeMapping source) {
        mFromUnicodeMap = new ConversionTable<Integer>(source.mFromUnicodeMap);
        mFromCodeMap = new ConversionTable<Character>(source.mFromCodeMap);
    }

    protected void addMapping(int code, char character) {
        // Only negative codes are rejected; code 0 is stored like any other code.
        if (code < 0) {
            return;
        }

        // Conflicting mappings are only logged.
        Character oldChar = mFromCodeMap.get(code);
        if (oldChar == null) {
            mFromCodeMap.put(code, character);
        } else if (oldChar.charValue() != character) {
            StringBuilder message = new StringBuilder("Glyph code 0x");
            message.append(String.format("%04X", code));
            message.append(" already mapped to character 0x");
            // The char is cast to int so that %04X prints its numeric value.
            message.append(String.format("%04X", (int) oldChar.charValue()));
            message.append(", new character 0x");
            message.append(String.format("%04X", (int) character));
            message.append(".");
            log.debug(message.toString());
        }

        Integer oldCode = mFromUnicodeMap.get(character);
        if (oldCode == null) {
            mFromUnicodeMap.put(character, code);
        } else if (oldCode.intValue() != code) {
            StringBuilder message = new StringBuilder("Unicode character 0x");
            message.append(String.format("%04X", (int) character));
            message.append(" already mapped to glyph code 0x");
            message.append(String.format("%04X", oldCode.intValue()));
            message.append(", new code 0x");
            message.append(String.format("%04X", code));
            message.append(".");
            log.debug(message.toString());
        }
    }

    /**
     * Overload choice matters: an int argument such as get(65) looks up by code, while a char
     * argument such as get('A') calls the character lookup below.
     */
    protected Character get(int code) {
        return mFromCodeMap.get(code);
    }

    protected Integer get(char character) {
        return mFromUnicodeMap.get(character);
    }
}

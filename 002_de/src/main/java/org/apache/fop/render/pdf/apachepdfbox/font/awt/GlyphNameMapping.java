/*
 * Keeps a two-way lookup between glyph codes and glyph names. addMapping fills both directions,
 * but each direction keeps its first entry and only logs a conflict at debug level. Because the
 * two directions are checked independently, they can disagree.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.fonts.ConversionTable;

/**
 * Class wrapping the glyph code to glyph name mapping.
 * 
 * @see PDFontAWT
 */
public class GlyphNameMapping {

    protected static Log log = LogFactory.getLog(GlyphNameMapping.class);

    private Map<String, Integer> mFromNameMap = null;
    private ConversionTable<String> mFromCodeMap = null;

    protected GlyphNameMapping() {
        mFromNameMap = new HashMap<String, Integer>();
        mFromCodeMap = new ConversionTable<String>();
    }

    /**
     * Builds new tables from the source's contents; the name map is a new HashMap.
     */
    protected GlyphNameMapping(GlyphNameMapping source) {
        mFromCodeMap = new ConversionTable<String>(source.mFromCodeMap);

        mFromNameMap = new HashMap<String, Integer>(source.mFromNameMap.size());
        mFromNameMap.putAll(source.mFromNameMap);
    }

    protected void addMapping(int code, String name) {
        // Code 0, negative codes and null names are dropped, so addMapping(0, "space") stores
        // nothing.
        if (code <= 0 || name == null) {
            return;
        }

        // Conflicting mappings are only logged.
        String oldName = mFromCodeMap.get(code);
        // After addMapping(0x41, "A") and then addMapping(0x41, "Alpha"), get(0x41) still returns
        // "A", while get("Alpha") returns 0x41 because "Alpha" was not yet in the name map.
        if (oldName == null) {
            mFromCodeMap.put(code, name);
        } else if (!oldName.equals(name)) {
            StringBuilder message = new StringBuilder("Glyph code 0x");
            // %04X writes the code as uppercase hex padded to at least four digits, for example
            // 0x0041.
            message.append(String.format("%04X", code));
            message.append(" already mapped to name '");
            message.append(oldName);
            message.append("', new name '");
            message.append(name);
            message.append("'.");
            log.debug(message.toString());
        }

        Integer oldCode = mFromNameMap.get(name);
        if (oldCode == null) {
            mFromNameMap.put(name, code);
        } else if (oldCode.intValue() != code) {
            StringBuilder message = new StringBuilder("Glyph name '");
            message.append(name);
            message.append("' already mapped to glyph code 0x");
            message.append(String.format("%04X", oldCode.intValue()));
            message.append(", new code 0x");
            message.append(String.format("%04X", code));
            message.append(".");
            log.debug(message.toString());
        }
    }

    protected String get(int code) {
        return mFromCodeMap.get(code);
    }

    /**
     * Returns null when the name was never mapped.
     */
    protected Integer get(String name) {
        return mFromNameMap.get(name);
    }
}

package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

/**
 * Simple TrueType font that finds glyphs which PDFBox misses for a non-symbolic font whose embedded
 * program has a Windows symbol cmap (3,0) but no Windows Unicode cmap (3,1): a code that maps to no
 * glyph is looked up in the symbol cmap as it is and in the 0xF000, 0xF100 and 0xF200 ranges, where
 * symbol fonts keep their glyphs. The workaround shares the original font's dictionary, so both are
 * equal as PDFont keys.
 */
public class PDTrueTypeFontWorkaround extends PDTrueTypeFont
{
    /** Ranges of the symbol cmap tried for a code, the code itself first. */
    private static final int[] SYMBOL_RANGES = { 0, 0xF000, 0xF100, 0xF200 };

    /** The font chosen for each font dictionary (the workaround, or the original font). */
    private static final Map<COSDictionary, WeakReference<PDFont>> FONTS =
            Collections.synchronizedMap(new WeakHashMap<COSDictionary, WeakReference<PDFont>>());

    private final CmapSubtable mSymbolCmap;

    private PDTrueTypeFontWorkaround(COSDictionary fontDictionary, CmapSubtable symbolCmap) throws IOException
    {
        super(fontDictionary);
        mSymbolCmap = symbolCmap;
    }

    /**
     * @param font a font of a PDF page
     * @return the workaround for an embedded non-symbolic TrueType font with only a symbol cmap,
     *         else the font itself
     * @throws IOException if the font program can't be read
     */
    public static PDFont createWorkaroundIfApplicable(PDFont font) throws IOException
    {
        if (!(font instanceof PDTrueTypeFont) || font instanceof PDTrueTypeFontWorkaround)
        {
            return font;
        }
        COSDictionary dictionary = font.getCOSObject();
        WeakReference<PDFont> known = FONTS.get(dictionary);
        PDFont result = known != null ? known.get() : null;
        if (result == null)
        {
            result = font;
            PDTrueTypeFont trueTypeFont = (PDTrueTypeFont) font;
            TrueTypeFont program = trueTypeFont.getTrueTypeFont();
            if (font.isEmbedded() && !trueTypeFont.isSymbolic() && program != null)
            {
                CmapTable cmaps = program.getCmap();
                CmapSubtable symbolCmap = cmaps == null ? null
                        : cmaps.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
                if (symbolCmap != null
                        && cmaps.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_UNICODE_BMP) == null)
                {
                    result = new PDTrueTypeFontWorkaround(dictionary, symbolCmap);
                }
            }
            FONTS.put(dictionary, new WeakReference<PDFont>(result));
        }
        return result;
    }

    @Override
    public int codeToGID(int code) throws IOException
    {
        int gid = super.codeToGID(code);
        for (int i = 0; gid == 0 && i < SYMBOL_RANGES.length; i++)
        {
            gid = mSymbolCmap.getGlyphId(SYMBOL_RANGES[i] + code);
        }
        return gid;
    }
}

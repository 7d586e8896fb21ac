/*
 * Adapts a font configured in FOP to PDFBox's FontInfo so that PDFBox can select and load it.
 * createFontInfo unwraps a CustomFontMetricsMapper, picks the format from the embed file's
 * extension, and returns an instance only if it validates. Every getter that needs font data first
 * calls init, which parses the embedded file once and caches the parsed font, its CID system info
 * and its head and OS/2 metrics. Any failure sets an invalid flag, so later calls skip parsing and
 * the getters return the defaults.
 */
package de.dorrevia.mtext.fop.fonts;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fop.fonts.FontDescriptor;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.render.java2d.CustomFontMetricsMapper;
import org.apache.pdfbox.pdmodel.font.CIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.FontFormat;
import org.apache.pdfbox.pdmodel.font.FontInfo;
import org.apache.pdfbox.pdmodel.font.PDFBoxFontInternals;
import org.apache.pdfbox.pdmodel.font.PDPanoseClassification;
import org.apache.pdfbox.util.Charsets;

/**
 * Font info implementation based on a FOP font descriptor.
 *
 */
public class FOPFontInfo extends FontInfo
{
    /**
     * Create font info for the specified metrics.
     * @param fontMetrics the metrics
     * @return the font info or {@code null} if none can be created
     */
    public static FOPFontInfo createFontInfo(FontMetrics fontMetrics, String fontName)
    {
        // The mapper wraps the real typeface, so unwrap it or the FontDescriptor check below would
        // never match.
        if (fontMetrics instanceof CustomFontMetricsMapper) {
            CustomFontMetricsMapper mapper = (CustomFontMetricsMapper) fontMetrics;
            fontMetrics = mapper.getTypeface();
        }
        if (fontMetrics instanceof FontDescriptor) {
            FontDescriptor fd = (FontDescriptor) fontMetrics;
            if (fd.getEmbedFileName() != null) {
                String fn = fd.getEmbedFileName();
                // Lowercasing makes the extension check case-insensitive, so "Arial.TTF" yields
                // TTF.
                fn = fn.toLowerCase();
                FontFormat format = null;
                if (fn.endsWith(".ttf")) {
                    format = FontFormat.TTF;
                } else if (fn.endsWith(".otf")) {
                    format = FontFormat.OTF;
                } else if (fn.endsWith(".pfb")) {
                    format = FontFormat.PFB;
                }
                // Any other extension leaves format null, and the method falls through to return
                // null.
                if (format != null) {
                    FOPFontInfo fontInfo = new FOPFontInfo(fd, format, fontName);
                    // isValid forces the parse now, so an unreadable file or one without a head
                    // table is rejected here and never returned.
                    if (fontInfo.isValid()) {
                        return fontInfo;
                    }
                }
            }
        }
        return null;
    }

    private final FontDescriptor mDescriptor;
    private final FontFormat mFontFormat;
    /**
     * -1 means not read; these keep -1 for PFB fonts and when the head or OS/2 table is absent.
     */
    private int mFamilyClass = -1;
    private int mWeightClass = -1;
    /**
     * Code page ranges default to 0, meaning no bits set, when no OS/2 table was read.
     */
    private int mCodePageRange1;
    private int mCodePageRange2;
    private int mMacStyle = -1;
    private PDPanoseClassification mPanoseClassification;
    private CIDSystemInfo mCIDSystemInfo;

    /**
     * Stays null until init parses the file and is never re-parsed once set.
     */
    private FontBoxFont mFont;
    /**
     * Once true, init returns at once and the cached metric fields keep whatever was read so far.
     */
    private boolean mInvalid;

    /**
     * Optional override for the PostScript name; null falls back to the descriptor's font name.
     */
    private String mFontName;

    private FOPFontInfo(FontDescriptor descriptor, FontFormat fontFormat, String fontName)
    {
        this.mDescriptor = descriptor;
        this.mFontFormat = fontFormat;
        this.mFontName = fontName;
    }

    @Override
    public String getPostScriptName()
    {
        return mFontName == null ? mDescriptor.getFontName() : mFontName;
    }

    @Override
    public FontFormat getFormat()
    {
        return mFontFormat;
    }

    public CIDSystemInfo getCIDSystemInfo()
    {
        this.init();
        return mCIDSystemInfo;
    }

    public String getEmbedFileName()
    {
        return mDescriptor.getEmbedFileName();
    }

    /**
     * Only a StreamSource can be read; any other source throws an IOException, which init catches
     * and turns into the invalid state.
     */
    private InputStream getStream() throws IOException
    {
        Source source = mDescriptor.getEmbedFileSource();
        if (source instanceof StreamSource) {
            StreamSource streamSource = (StreamSource) source;
            return streamSource.getInputStream();
        }
        throw new IOException("Cannot read " + mDescriptor.getEmbedFileName());
    }

    public boolean isValid()
    {
        this.init();
        return !this.mInvalid;
    }

    private void init()
    {
        // A failed load is not retried on later getter calls.
        if (this.mInvalid) {
            return;
        }
        if (this.mFont == null) {
            try {
                switch (this.mFontFormat) {
                case TTF: {
                    TTFParser ttfParser = new TTFParser(false, true);
                    this.mFont = ttfParser.parse(this.getStream());
                    final TrueTypeFont ttf = (TrueTypeFont) this.mFont;
                    // The gcid table holds the CID registry, ordering and supplement that PDFBox
                    // needs for CID fonts; without it mCIDSystemInfo stays null.
                    if (ttf.getTableMap().containsKey("gcid")) {
                        byte[] bytes = ttf.getTableBytes(ttf.getTableMap().get("gcid"));
                        // skip platform, scriptcode and language id
                        String reg = new String(bytes, 10, 64, Charsets.US_ASCII);
                        String registryName = reg.substring(0, reg.indexOf(0));

                        // Ordering is the next 64-byte field, starting at 76 = 10 + 64 + 2.
                        String ord = new String(bytes, 76, 64, Charsets.US_ASCII);
                        String orderName = ord.substring(0, ord.indexOf(0));

                        // Supplement is big-endian over bytes 140 and 141, e.g. 0x00 0x06 gives 6.
                        int supplementVersion = ((bytes[140] & 0xFF) << 8) | (bytes[141] & 0xFF);
                        this.mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registryName, orderName,
                                supplementVersion);
                    }
                    break;
                }

                case OTF: {
                    OTFParser otfParser = new OTFParser(false, true);
                    this.mFont = otfParser.parse(this.getStream());
                    OpenTypeFont ttf = (OpenTypeFont) this.mFont;
                    // The table tag "CFF " has a trailing space; a plain CFF font, or a font
                    // without that table, leaves the CID info null.
                    CFFFont cff = ttf.getTableMap().containsKey("CFF ") ? ttf.getCFF().getFont() : null;
                    if (cff instanceof CFFCIDFont) {
                        CFFCIDFont cidFont = (CFFCIDFont) cff;
                        String registry = cidFont.getRegistry();
                        String ordering = cidFont.getOrdering();
                        int supplement = cidFont.getSupplement();
                        this.mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registry, ordering, supplement);
                    }
                    break;
                }

                case PFB:
                    // Type 1 fonts carry no CID info or OS/2 metrics, so those fields keep their
                    // defaults.
                    this.mFont = Type1Font.createWithPFB(this.getStream());
                    break;
                }
            } catch (IOException e) {
                Debug.reportException("Failed to load a configured font for PDFBox: " + e.getMessage(), e);
                this.mInvalid = true;
            }

            // OpenTypeFont extends TrueTypeFont, so both TTF and OTF fonts reach the metric
            // extraction; after a parse failure mFont is null and this is skipped.
            if (this.mFont instanceof TrueTypeFont) {
                final TrueTypeFont ttf = (TrueTypeFont) this.mFont;
                try {
                    HeaderTable headerTable = ttf.getHeader();
                    // Without a head table the font is marked invalid even though mFont stays set,
                    // so getFont still returns it.
                    if (headerTable != null) {
                        mMacStyle = headerTable.getMacStyle();
                        final OS2WindowsMetricsTable os2Table = ttf.getOS2Windows();
                        if (os2Table != null) {
                            mFamilyClass = os2Table.getFamilyClass();
                            mWeightClass = os2Table.getWeightClass();
                            // The cast keeps the low 32 bits; each code page range is a 32-bit bit
                            // field, so no set bit is lost.
                            mCodePageRange1 = (int) os2Table.getCodePageRange1();
                            mCodePageRange2 = (int) os2Table.getCodePageRange2();
                            final byte[] panose = os2Table.getPanose();
                            if (panose != null) {
                                this.mPanoseClassification = PDFBoxFontInternals.newPDPanoseClassification(panose);
                            }
                        }
                    } else {
                        Debug.message("Missing header in a configured TTF font for PDFBox.", 2);
                        this.mInvalid = true;
                    }
                } catch (IOException e) {
                    Debug.reportException(
                            "Failed to load OS/2 table from a configured TTF font for PDFBox: " + e.getMessage(), e);
                    this.mInvalid = true;
                }
            }
        }
    }

    @Override
    public FontBoxFont getFont()
    {
        // Returns null when the file could not be parsed.
        init();
        return mFont;
    }

    public int getFamilyClass()
    {
        // Returns -1 unless an OS/2 table was read.
        init();
        return mFamilyClass;
    }

    public int getWeightClass()
    {
        init();
        return mWeightClass;
    }

    public int getCodePageRange1()
    {
        init();
        return mCodePageRange1;
    }

    public int getCodePageRange2()
    {
        init();
        return mCodePageRange2;
    }

    public int getMacStyle()
    {
        init();
        return this.mMacStyle;
    }

    public PDPanoseClassification getPanose()
    {
        init();
        return mPanoseClassification;
    }

}

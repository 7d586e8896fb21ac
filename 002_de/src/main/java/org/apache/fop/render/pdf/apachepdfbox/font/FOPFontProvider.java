/*
 * Exposes FOP's configured fonts to PDFBox as a FontProvider, with one PDFBox FontInfo entry per
 * usable font file. The constructor registers every FOP font under its own name, then again under
 * a name built from each font triplet, such as 'Arial-BoldItalic'. addFont keeps only fonts backed
 * by a .ttf, .otf or .pfb file that parses. The nested FOPFontInfo parses its file on first use,
 * caches it, and reads the CID system info, style and OS/2 values.
 */
package org.apache.fop.render.pdf.apachepdfbox.font;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.java2d.CustomFontMetricsMapper;
import org.apache.pdfbox.pdmodel.font.CIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.FontFormat;
import org.apache.pdfbox.pdmodel.font.FontInfo;
import org.apache.pdfbox.pdmodel.font.FontProvider;
import org.apache.pdfbox.pdmodel.font.PDFBoxFontInternals;
import org.apache.pdfbox.pdmodel.font.PDPanoseClassification;
import org.apache.pdfbox.util.Charsets;

/**
 * Custom font provider for making use of FOP's font subsystem.
 */
public class FOPFontProvider extends FontProvider {

    /**
     * Triplet weights above this count as bold, so 600 adds 'Bold' but 550 does not.
     */
    private static final int FONT_WEIGHT_TRESHOLD = 550;

    private static final String FONT_NAME_WILDCARD = "any";
    private static final String FONT_NAME_SUFFIX_SEPARATOR = "-";
    private static final String FONT_NAME_SUFFIX_BOLD = "Bold";
    private static final String FONT_NAME_SUFFIX_ITALIC = "Italic";
    private static final String FONT_NAME_SUFFIX_OBLIQUE = "Oblique";

    private final List<FontInfo> mFonts = new ArrayList<>();

    public FOPFontProvider(org.apache.fop.fonts.FontInfo fopFontInfo) {

        // First pass: each font under its own name, since getPostScriptName falls back to the
        // descriptor when no name is given.
        Collection<FontMetrics> fonts = fopFontInfo.getFonts().values();
        for (FontMetrics fontMetrics : fonts) {
            addFont(fontMetrics, null);
        }

        // Second pass: each font again under its triplet name. Every addFont call creates and
        // parses a separate entry, and a key without metrics yields null, which addFont ignores.
        Set<Map.Entry<FontTriplet, String>> tripletsEntries = fopFontInfo.getFontTriplets().entrySet();
        Map<String, FontMetrics> fontsMap = fopFontInfo.getFonts();
        for (Map.Entry<FontTriplet, String> entry : tripletsEntries) {
            String newName = tripletToName(entry.getKey());
            if (newName != null) {
                String fontKey = entry.getValue();
                FontMetrics metrics = fontsMap.get(fontKey);
                addFont(metrics, newName);
            }
        }
    }

    /**
     * ('Arial', italic, 700) gives 'Arial-BoldItalic' and ('Arial', normal, 400) gives 'Arial',
     * with '-' only when a suffix exists; null triplets and the 'any' wildcard give null, which
     * the constructor skips.
     */
    private String tripletToName(FontTriplet triplet) {
        if (triplet == null) return null;

        String originalName = triplet.getName();
        if (FONT_NAME_WILDCARD.equals(originalName)) return null;

        StringBuilder suffix = new StringBuilder();
        if (triplet.getWeight() > FONT_WEIGHT_TRESHOLD) {
            suffix.append(FONT_NAME_SUFFIX_BOLD);
        }
        String styleValue = triplet.getStyle();
        if ("italic".equals(styleValue)) {
            suffix.append(FONT_NAME_SUFFIX_ITALIC);
        }
        else if ("oblique".equals(styleValue)) {
            suffix.append(FONT_NAME_SUFFIX_OBLIQUE);
        }

        if (suffix.length() > 0) {
            suffix.insert(0, FONT_NAME_SUFFIX_SEPARATOR);
        }
        suffix.insert(0, originalName);

        return suffix.toString();
    }

    private void addFont(FontMetrics fontMetrics, String fontName) {
        // Unwrapped so the descriptor check below sees the underlying typeface.
        if (fontMetrics instanceof CustomFontMetricsMapper) {
            fontMetrics = ((CustomFontMetricsMapper)fontMetrics).getTypeface();
        }
        if (fontMetrics instanceof FontDescriptor) {
            FontDescriptor fd = (FontDescriptor)fontMetrics;
            if (fd.getEmbedFileName() != null) {
                // The format comes only from the lower-cased file extension; other extensions and
                // fonts without an embed file are not registered.
                String fn = fd.getEmbedFileName().toLowerCase();
                FontFormat format = null;
                if (fn.endsWith(".ttf")) {
                    format = FontFormat.TTF;
                }
                else if (fn.endsWith(".otf")) {
                    format = FontFormat.OTF;
                }
                else if (fn.endsWith(".pfb")) {
                    format = FontFormat.PFB;
                }
                if (format != null) {
                    FOPFontInfo fontInfo = new FOPFontInfo(fd, format, fontName);
                    // isValid parses the file at once, so a file that fails to load never reaches
                    // the list.
                    if (fontInfo.isValid()) {
                        mFonts.add(fontInfo);
                    }
                }
            }
        }
    }

    @Override
    public String toDebugString() {
        return null;
    }

    @Override
    public List<? extends FontInfo> getFontInfo() {
        return mFonts;
    }

    /**
     * mInvalid records a failed load so init never retries, and mFont caches the parsed font so
     * init parses at most once.
     */
    private static class FOPFontInfo extends FontInfo {

        private final FontDescriptor mDescriptor;
        private final FontFormat mFontFormat;

        private FontBoxFont mFont;
        private boolean mInvalid;

        /**
         * These keep their initial values when the font is neither TrueType nor OpenType or lacks
         * an OS/2 table.
         */
        private int mFamilyClass = -1;
        private int mWeightClass = -1;
        private int mCodePageRange1;
        private int mCodePageRange2;
        private int mMacStyle = -1;
        private PDPanoseClassification mPanoseClassification;
        private CIDSystemInfo mCIDSystemInfo;

        private String mFontName;

        private FOPFontInfo(FontDescriptor descriptor, FontFormat fontFormat, String fontName) {
            mDescriptor = descriptor;
            mFontFormat = fontFormat;
            mFontName = fontName;
        }

        @Override
        public String getPostScriptName() {
            // An entry with a triplet-derived name reports that name, so the same font appears
            // under its own name and names such as 'Arial-Bold'.
            return mFontName == null ? mDescriptor.getFontName() : mFontName;
        }

        @Override
        public FontFormat getFormat() {
            return mFontFormat;
        }

        @Override
        public CIDSystemInfo getCIDSystemInfo() {
            init();
            return mCIDSystemInfo;
        }

        /**
         * Only a StreamSource is read; other sources raise an IOException, which init turns into
         * an invalid entry.
         */
        private InputStream getStream() throws IOException {
            Source source = mDescriptor.getEmbedFileSource();
            if (source instanceof StreamSource) {
                return ((StreamSource)source).getInputStream();
            }
            throw new IOException("Cannot read " + mDescriptor.getEmbedFileName());
        }

        public boolean isValid() {
            init();
            return !mInvalid;
        }

        /**
         * Every getter backed by font data calls this first, so values are ready whatever the call
         * order. Only IOException is caught, and it marks the entry invalid.
         */
        private void init() {
            if (!mInvalid && mFont == null) {
                try {
                    switch(mFontFormat) {
                        case TTF:
                            TTFParser ttfParser = new TTFParser(false, true);
                            mFont = ttfParser.parse(getStream());
                            TrueTypeFont ttf = (TrueTypeFont)mFont;
                            if (ttf.getTableMap().containsKey("gcid")) {
                                // Registry and ordering come from 64-byte ASCII fields at offsets
                                // 10 and 76, each cut at its first zero byte; the supplement reads
                                // bytes 140 and 141 big-endian, so 0x00 0x06 gives 6.
                                byte[] bytes = ttf.getTableBytes(ttf.getTableMap().get("gcid"));
                                // 'gcid' table: registry, ordering and supplement version
                                String reg = new String(bytes, 10, 64, Charsets.US_ASCII);
                                String registryName = reg.substring(0, reg.indexOf(0));
                                String ord = new String(bytes, 76, 64, Charsets.US_ASCII);
                                String orderName = ord.substring(0, ord.indexOf(0));
                                int supplementVersion = ((bytes[140] & 0xFF) << 8) | (bytes[141] & 0xFF);
                                mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registryName, orderName, supplementVersion);
                            }
                            break;
                        case OTF:
                            OTFParser otfParser = new OTFParser(false, true);
                            mFont = otfParser.parse(getStream());
                            // The 'CFF ' tag has a trailing space; fonts without that table leave
                            // cff null, and only a CID-keyed CFF supplies the CID system info.
                            CFFFont cff = ((OpenTypeFont)mFont).getTableMap().containsKey("CFF ") ? ((OpenTypeFont)mFont).getCFF().getFont() : null;
                            if (cff instanceof CFFCIDFont) {
                                CFFCIDFont cidFont = (CFFCIDFont)cff;
                                String registry = cidFont.getRegistry();
                                String ordering = cidFont.getOrdering();
                                int supplement = cidFont.getSupplement();
                                mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registry, ordering, supplement);
                            }
                            break;
                        case PFB:
                            try (InputStream pfbStream = getStream()) {
                                mFont = Type1Font.createWithPFB(pfbStream);
                            }
                            break;
                    }
                } catch (IOException e) {
                    Debug.reportException("Failed to load a configured font for PDFBox: " + e.getMessage(), e);
                    mInvalid = true;
                }
                // OpenTypeFont extends TrueTypeFont, so OTF fonts are read here too; a missing
                // head table marks the entry invalid though mFont stays set.
                if (mFont instanceof TrueTypeFont) {
                    TrueTypeFont ttf = (TrueTypeFont)mFont;
                    try {
                        HeaderTable headerTable = ttf.getHeader();
                        if (headerTable != null) {
                            mMacStyle = headerTable.getMacStyle();
                            OS2WindowsMetricsTable os2Table = ttf.getOS2Windows();
                            if (os2Table != null) {
                                mFamilyClass = os2Table.getFamilyClass();
                                mWeightClass = os2Table.getWeightClass();
                                // The casts keep the low 32 bits of each range, so 0xFFFFFFFF is
                                // stored as -1.
                                mCodePageRange1 = (int)os2Table.getCodePageRange1();
                                mCodePageRange2 = (int)os2Table.getCodePageRange2();
                                byte[] panose = os2Table.getPanose();
                                if (panose != null) {
                                    mPanoseClassification = PDFBoxFontInternals.newPDPanoseClassification(panose);
                                }
                            }
                        }
                        else {
                            Debug.message("Missing header in a configured TTF font for PDFBox.", 2);
                            mInvalid = true;
                        }
                    } catch (IOException e) {
                        Debug.reportException("Failed to load OS/2 table from a configured TTF font for PDFBox: " + e.getMessage(), e);
                        mInvalid = true;
                    }
                }
            }
        }

        @Override
        public FontBoxFont getFont() {
            init();
            return mFont;
        }

        @Override
        public int getFamilyClass() {
            init();
            return mFamilyClass;
        }

        @Override
        public int getWeightClass() {
            init();
            return mWeightClass;
        }

        @Override
        public int getCodePageRange1() {
            init();
            return mCodePageRange1;
        }

        @Override
        public int getCodePageRange2() {
            init();
            return mCodePageRange2;
        }

        @Override
        public int getMacStyle() {
            init();
            return mMacStyle;
        }

        @Override
        public PDPanoseClassification getPanose() {
            init();
            return mPanoseClassification;
        }
    }
}

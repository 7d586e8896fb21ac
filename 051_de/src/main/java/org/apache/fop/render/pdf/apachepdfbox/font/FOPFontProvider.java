/*
 * Supplies PDFBox's font lookup with the fonts configured in a FOP FontInfo. The constructor walks
 * FOP's font map and then its triplet map. For each embeddable TrueType, OpenType or PFB font,
 * addFont wraps it in a FOPFontInfo and keeps it only if its file parses. FOPFontInfo parses the
 * file on first access through init and caches the parsed font, CID system info and header and
 * OS/2 metrics that its getters return. PDFBox reads the collected list through getFontInfo.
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

public class FOPFontProvider extends FontProvider{
	
	/**
	 * Triplet weights strictly above this get the Bold suffix, so 600 and 700 do but 400 and 550
	 * do not.
	 */
	private static final int FONT_WEIGHT_TRESHOLD = 550;
	
	/**
	 * Triplets with this name make tripletToName return null, so they add no extra entry.
	 */
	private static final String FONT_NAME_WILDCARD = "any";
	private static final String FONT_NAME_SUFFIX_SEPARATOR = "-";
	private static final String FONT_NAME_SUFFIX_BOLD = "Bold";
	private static final String FONT_NAME_SUFFIX_ITALIC = "Italic";
	private static final String FONT_NAME_SUFFIX_OBLIQUE = "Oblique";

	/**
	 * Filled only during construction; getFontInfo hands out this same list rather than a copy.
	 */
	private final List<FontInfo> mFonts = new ArrayList<FontInfo>();
	
	public FOPFontProvider(org.apache.fop.fonts.FontInfo fopFontInfo){
		{
			// Add all fonts under their own names
			final Collection<FontMetrics> fonts = fopFontInfo.getFonts().values();
			// Entries added here get a null name, so getPostScriptName falls back to the
			// descriptor's own font name.
			for( final FontMetrics fontMetrics : fonts ){
				addFont(fontMetrics, null);
			}
		}
		{
			// Add the fonts again under names derived from their triplets
			final Set<Map.Entry<FontTriplet, String>> tripletsEntries = fopFontInfo.getFontTriplets().entrySet();
			final Map<String, FontMetrics> fontsMap = fopFontInfo.getFonts();
			// A font key missing from the font map gives null metrics, which addFont ignores. One
			// font can be listed several times, once under its own name and once per triplet, and
			// each entry parses the font file on its own.
			for( final Map.Entry<FontTriplet, String> entry : tripletsEntries ){
				final String newName = tripletToName(entry.getKey());
				if( newName != null ){
					String fontKey = entry.getValue();
					final FontMetrics fontMetrics = fontsMap.get(fontKey);
					addFont(fontMetrics, newName);
				}
			}
		}
	}

	/**
	 * Builds the name, then an optional "-", then Bold and Italic or Oblique. For example, name
	 * Arial with weight 700 and style italic gives Arial-BoldItalic, while weight 400 with style
	 * normal gives plain Arial with no separator. Returns null for a null triplet or the wildcard
	 * name.
	 */
	private String tripletToName(final FontTriplet triplet) {
		if( triplet == null ){
			return null;
		}
		final String originalName = triplet.getName();
		if( FONT_NAME_WILDCARD.equals(originalName) ){
			return null;
		}
		final StringBuilder suffix = new StringBuilder();
		if( triplet.getWeight() > FONT_WEIGHT_TRESHOLD ){
			suffix.append(FONT_NAME_SUFFIX_BOLD);
		}
		final String styleValue = triplet.getStyle();
		if( "italic".equals(styleValue) ){
			suffix.append(FONT_NAME_SUFFIX_ITALIC);
		} else if( "oblique".equals(styleValue) ){
			suffix.append(FONT_NAME_SUFFIX_OBLIQUE);
		}
		// The separator is added only when there is a suffix, so plain names get no trailing dash.
		if( suffix.length() > 0 ){
			suffix.insert(0, FONT_NAME_SUFFIX_SEPARATOR);
		}
		suffix.insert(0, originalName);
		return suffix.toString();
	}

	/**
	 * Fonts without an embed file name, with another extension, or that fail to parse are dropped
	 * without notice. Because isValid runs init, every font file is parsed here during
	 * construction rather than later.
	 */
	private void addFont(FontMetrics fontMetrics, String fontName) {
		if( fontMetrics instanceof CustomFontMetricsMapper ){
			// Use the typeface behind the mapper
			fontMetrics = ((CustomFontMetricsMapper)fontMetrics).getTypeface(); 
		}
		if( fontMetrics instanceof FontDescriptor ){
			final FontDescriptor fd = (FontDescriptor)fontMetrics;
			if( fd.getEmbedFileName() != null ){
				// Lower-casing makes the extension check ignore case, so FONT.TTF matches too.
				final String fileName = fd.getEmbedFileName().toLowerCase();
				FontFormat format = null;
				if( fileName.endsWith(".ttf") ){
					format = FontFormat.TTF;
				} else if( fileName.endsWith(".otf") ){
					format = FontFormat.OTF;
				} else if( fileName.endsWith(".pfb") ){
					format = FontFormat.PFB;
				}
				if( format != null ){				
					final FOPFontInfo fontInfo = new FOPFontInfo(fd, format, fontName);
					if( fontInfo.isValid() ){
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
	 * A value of -1 in family class, weight class or mac style means it was not read, as happens
	 * for PFB fonts or when a table is absent. The code page ranges stay 0 in that case.
	 */
	private static class FOPFontInfo extends FontInfo {

		private final FontDescriptor mDescriptor;
		private final FontFormat mFontFormat;
		private FontBoxFont mFont;
		private boolean mInvalid;
		private int mFamilyClass = -1;
		private int mWeightClass = -1;
		private int mCodePageRange1;
		private int mCodePageRange2;
		private int mMacStyle = -1;
		private PDPanoseClassification mPanoseClassification;
		private CIDSystemInfo mCIDSystemInfo;
		private String mFontName;

		private FOPFontInfo(FontDescriptor descriptor, FontFormat fontFormat, String fontName){
			mDescriptor = descriptor;
			mFontFormat = fontFormat;
			mFontName = fontName;
		}

		@Override
		public String getPostScriptName() {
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
		 * Only a StreamSource yields a stream; any other Source kind raises IOException, which
		 * init turns into an invalid entry.
		 */
		private InputStream getStream() throws IOException {
			Source source = mDescriptor.getEmbedFileSource();
			if( source instanceof StreamSource ){
				StreamSource ss = (StreamSource)source;
				return ss.getInputStream();
			}
			throw new IOException("Cannot read "+mDescriptor.getEmbedFileName());
		}

		public boolean isValid() {
			init();
			return !mInvalid;
		}

		@SuppressWarnings("deprecation")
		private void init() {
			// The two guards make parsing run at most once: after a failure mInvalid blocks
			// retries, and after a success the cached mFont does. Every getter calls this first,
			// so values are filled on first use.
			if( !mInvalid ){
				if( mFont == null ){
					try {
						switch( mFontFormat ){
							case TTF: {
								final TTFParser ttfParser = new TTFParser(false, true);
								mFont = ttfParser.parse(getStream());
								final TrueTypeFont ttf = (TrueTypeFont)mFont;
								// For a TrueType font with a gcid table, registry and ordering are
								// read as 64-byte US-ASCII fields at offsets 10 and 76, each cut
								// at its first NUL. The supplement is read as a big-endian 16-bit
								// value from bytes 140 and 141.
								if( ttf.getTableMap().containsKey("gcid") ){
									final byte[] bytes = ttf.getTableBytes(ttf.getTableMap().get("gcid"));
									final String reg = new String(bytes, 10, 64, Charsets.US_ASCII);
									final String registryName = reg.substring(0, reg.indexOf('\0'));
									final String ord = new String(bytes, 76, 64, Charsets.US_ASCII);
									final String orderName = ord.substring(0, ord.indexOf('\0'));
									final int supplementVersion = ((bytes[140] & 0xFF) << 8) | (bytes[141] & 0xFF); 
									mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registryName, orderName, supplementVersion);
								}
								break;
							}
							case OTF: {
								OTFParser otfParser = new OTFParser(false, true);
								mFont = otfParser.parse(getStream());
								// Only a CFF-based OpenType font whose CFF is CID-keyed yields CID
								// system info; other OTF files leave it null.
								final CFFFont cff = ((OpenTypeFont)mFont).getTableMap().containsKey("CFF ") ? ((OpenTypeFont)mFont).getCFF().getFont() : null;
								if( cff instanceof CFFCIDFont ){
									final CFFCIDFont cidFont = (CFFCIDFont) cff;
									final String registry = cidFont.getRegistry();
									final String ordering = cidFont.getOrdering();
									final int supplement = cidFont.getSupplement();
									mCIDSystemInfo = PDFBoxFontInternals.newCIDSystemInfo(registry, ordering, supplement);
								}
								break;
							}
							case PFB: {								
								// The PFB stream is closed when parsing ends, including when it
								// fails.
								try( InputStream pfbStream = getStream() ){
									mFont = Type1Font.createWithPFB(pfbStream);
								}
								break;
							}
							default:
								break;
						}
					} catch( IOException e ){
						Debug.reportException("Failed to load a configured font for PDFBox: "+e.getMessage(), e);
						mInvalid = true;
					}
					// OpenTypeFont is a subclass of TrueTypeFont in FontBox, so OTF files also
					// take this branch, while Type 1 fonts keep the default values.
					if( mFont instanceof TrueTypeFont ){
						TrueTypeFont ttf = (TrueTypeFont)mFont;
						try {
							final HeaderTable headerTable = ttf.getHeader();
							if( headerTable != null ){
								mMacStyle = headerTable.getMacStyle();
								OS2WindowsMetricsTable os2Table = ttf.getOS2Windows();
								if( os2Table != null ){
									mFamilyClass = os2Table.getFamilyClass();
									mWeightClass = os2Table.getWeightClass();
									// Each cast keeps the low 32 bits of the code page bitfield.
									mCodePageRange1 = (int)os2Table.getCodePageRange1();
									mCodePageRange2 = (int)os2Table.getCodePageRange2();
									byte[] panose = os2Table.getPanose();
									if( panose != null ){
										mPanoseClassification = PDFBoxFontInternals.newPDPanoseClassification(panose);
									}
								}
							} else {
								// A TrueType font without a header table is marked invalid, so
								// addFont drops it.
								Debug.message("Missing header in a configured TTF font for PDFBox.", 2);
								mInvalid = true;
							}
						} catch (IOException e) {
							Debug.reportException("Failed to load OS/2 table from a configured TTF font for PDFBox: "+e.getMessage(), e);
							mInvalid = true;
						}						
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

package de.dorrevia.fontbox.cff;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A font built on the fly by {@link OnTheFlyCFFProducer}: the top dictionary values, the glyphs in
 * font order (".notdef" first) with their Type 1 charstrings (not encrypted), advances and bounds in
 * the 1000-unit glyph space, and the single-byte encoding. {@link Type1FontFormatter} writes it as a
 * PFB font and {@link AFMFormatter} as font metrics.
 */
public final class CFFFont
{
	private final String mName;
	private final Map<String, Object> mTopDict;
	private final Map<String, Glyph> mGlyphs;
	private final Map<Integer, String> mEncoding;
	
	CFFFont(String name, Map<String, Object> topDict, Map<String, Glyph> glyphs, Map<Integer, String> encoding)
	{
		mName = name;
		mTopDict = Collections.unmodifiableMap(new LinkedHashMap<>(topDict));
		mGlyphs = Collections.unmodifiableMap(new LinkedHashMap<>(glyphs));
		mEncoding = Collections.unmodifiableMap(new LinkedHashMap<>(encoding));
	}
	
	/** @return the PostScript name */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * @param name a top dictionary key: version, Notice, FullName, FamilyName, Weight, ItalicAngle,
	 *     UnderlinePosition, UnderlineThickness, FontBBox (int[4])
	 * @return the value or {@code null}
	 */
	public Object getProperty(String name)
	{
		return mTopDict.get(name);
	}
	
	/** @return the glyphs by name, in font order */
	public Map<String, Glyph> getGlyphs()
	{
		return mGlyphs;
	}
	
	/** @return glyph names by character code (0-255) */
	public Map<Integer, String> getEncoding()
	{
		return mEncoding;
	}
	
	/** One glyph of the font. */
	public static final class Glyph
	{
		public final String mName;
		public final int mAdvance;
		/** outline bounds in glyph space, {@code null} for an empty glyph */
		public final Rectangle2D mBounds;
		/** the Type 1 charstring, not encrypted */
		public final byte[] mType1CharString;
		
		Glyph(String name, int advance, Rectangle2D bounds, byte[] type1CharString)
		{
			mName = name;
			mAdvance = advance;
			mBounds = bounds;
			mType1CharString = type1CharString;
		}
	}
}

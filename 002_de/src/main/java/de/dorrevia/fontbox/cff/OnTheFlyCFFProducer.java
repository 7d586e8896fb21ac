package de.dorrevia.fontbox.cff;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlgraphics.fonts.Glyphs;

/**
 * Builds a {@link CFFFont} from glyph outlines: characters are mapped to glyph names, each glyph is
 * put with its outline (taken through the current user-to-glyph transform into the 1000-unit glyph
 * space, y up) and advance, and {@link #getCFFFont()} returns the font as it stands.
 */
public final class OnTheFlyCFFProducer
{
	private static final String NOTDEF = ".notdef";
	
	// Type 1 charstring commands
	private static final int CMD_CLOSEPATH = 9;
	private static final int CMD_HSBW = 13;
	private static final int CMD_RLINETO = 5;
	private static final int CMD_RMOVETO = 21;
	private static final int CMD_RRCURVETO = 8;
	private static final int CMD_ENDCHAR = 14;
	
	private final Map<String, Object> mTopDict = new LinkedHashMap<>();
	private final Map<Character, String> mCharacterToGlyphName = new HashMap<>();
	private final Map<String, Character> mGlyphNameToCharacter = new HashMap<>();
	private final Map<String, CFFFont.Glyph> mGlyphs = new LinkedHashMap<>();
	private String mPSName = "Untitled";
	private AffineTransform mUserToGlyphTransform = new AffineTransform();
	
	public OnTheFlyCFFProducer()
	{
		mGlyphs.put(NOTDEF, makeGlyph(NOTDEF, null, 0));
	}
	
	public void setVersion(String version)
	{
		mTopDict.put("version", version);
	}
	
	public void setPSName(String psName)
	{
		mPSName = psName;
	}
	
	public void setFullName(String fullName)
	{
		mTopDict.put("FullName", fullName);
	}
	
	public void setFamilyName(String familyName)
	{
		mTopDict.put("FamilyName", familyName);
	}
	
	public void setNotice(String notice)
	{
		mTopDict.put("Notice", notice);
	}
	
	public void setWeight(String weight)
	{
		mTopDict.put("Weight", weight);
	}
	
	public void setItalicAngle(int italicAngle)
	{
		mTopDict.put("ItalicAngle", italicAngle);
	}
	
	public void setUnderline(int position, int thickness)
	{
		mTopDict.put("UnderlinePosition", position);
		mTopDict.put("UnderlineThickness", thickness);
	}
	
	/** Sets the font bounding box in glyph space; it is rounded outwards. */
	public void setBounds(Rectangle2D bounds)
	{
		mTopDict.put("FontBBox", new int[] {
				(int) Math.floor(bounds.getMinX()), (int) Math.floor(bounds.getMinY()),
				(int) Math.ceil(bounds.getMaxX()), (int) Math.ceil(bounds.getMaxY())});
	}
	
	/** Sets the transform that takes the outlines of the following {@link #putGlyph} calls into glyph space. */
	public void setUserToGlyphTransform(AffineTransform transform)
	{
		mUserToGlyphTransform = new AffineTransform(transform);
	}
	
	/**
	 * Maps a character to the given glyph name.
	 * @return {@code false} if the character or the name is mapped already
	 */
	public boolean tryMapCharacterToSpecificGlyphName(char character, String glyphName)
	{
		if (mCharacterToGlyphName.containsKey(character) || mGlyphNameToCharacter.containsKey(glyphName) || NOTDEF.equals(glyphName))
			return false;
		mCharacterToGlyphName.put(character, glyphName);
		mGlyphNameToCharacter.put(glyphName, character);
		return true;
	}
	
	/**
	 * Maps a character to a glyph name: its standard name, or "uniXXXX" where that is missing or
	 * taken.
	 * @return the glyph name of the character
	 */
	public String mapCharacter(char character)
	{
		String glyphName = mCharacterToGlyphName.get(character);
		if (glyphName != null)
			return glyphName;
		glyphName = Glyphs.charToGlyphName(character);
		if ((glyphName == null) || glyphName.isEmpty() || NOTDEF.equals(glyphName) || mGlyphNameToCharacter.containsKey(glyphName))
			glyphName = String.format("uni%04X", (int) character);
		mCharacterToGlyphName.put(character, glyphName);
		mGlyphNameToCharacter.put(glyphName, character);
		return glyphName;
	}
	
	/**
	 * Puts a glyph; one of the same name is replaced.
	 * @param glyphName the glyph name
	 * @param outline the outline in user space, {@code null} for an empty glyph
	 * @param advance the advance in glyph space
	 */
	public void putGlyph(String glyphName, Shape outline, int advance)
	{
		Shape glyphOutline = (outline == null) ? null : mUserToGlyphTransform.createTransformedShape(outline);
		mGlyphs.put(glyphName, makeGlyph(glyphName, glyphOutline, advance));
	}
	
	/** @return the font with the glyphs put so far */
	public CFFFont getCFFFont()
	{
		Map<Integer, String> encoding = new LinkedHashMap<>();
		for (Map.Entry<Character, String> entry : mCharacterToGlyphName.entrySet())
		{
			int code = entry.getKey();
			if ((code < 256) && mGlyphs.containsKey(entry.getValue()))
				encoding.put(code, entry.getValue());
		}
		Map<String, Object> topDict = new LinkedHashMap<>(mTopDict);
		if (! topDict.containsKey("FontBBox"))
		{
			Rectangle2D bounds = null;
			for (CFFFont.Glyph glyph : mGlyphs.values())
			{
				if (glyph.mBounds == null)
					continue;
				if (bounds == null)
					bounds = (Rectangle2D) glyph.mBounds.clone();
				else
					bounds.add(glyph.mBounds);
			}
			topDict.put("FontBBox", (bounds == null) ? new int[4] : new int[] {
					(int) Math.floor(bounds.getMinX()), (int) Math.floor(bounds.getMinY()),
					(int) Math.ceil(bounds.getMaxX()), (int) Math.ceil(bounds.getMaxY())});
		}
		return new CFFFont(mPSName, topDict, mGlyphs, encoding);
	}
	
	private static CFFFont.Glyph makeGlyph(String glyphName, Shape glyphOutline, int advance)
	{
		Rectangle2D bounds = (glyphOutline == null) ? null : glyphOutline.getBounds2D();
		if ((bounds != null) && bounds.isEmpty() && (bounds.getWidth() == 0) && (bounds.getHeight() == 0))
			bounds = null;
		return new CFFFont.Glyph(glyphName, advance, bounds, toType1CharString(glyphOutline, advance));
	}
	
	/** Writes an outline (glyph space, y up) as a Type 1 charstring with side bearing 0. */
	private static byte[] toType1CharString(Shape outline, int advance)
	{
		Type1CharStringWriter out = new Type1CharStringWriter();
		out.command(CMD_HSBW, 0, advance);
		if (outline != null)
		{
			double[] coords = new double[6];
			// current point of the charstring (rounded) and of the path
			long curX = 0, curY = 0;
			double startX = 0, startY = 0;
			double pathX = 0, pathY = 0;
			boolean open = false;
			boolean needMove = true;
			for (PathIterator it = outline.getPathIterator(null); ! it.isDone(); it.next())
			{
				int type = it.currentSegment(coords);
				if ((type != PathIterator.SEG_MOVETO) && (type != PathIterator.SEG_CLOSE) && needMove)
				{
					// a segment after a close starts at the start of the closed subpath
					out.command(CMD_RMOVETO, Math.round(startX) - curX, Math.round(startY) - curY);
					curX = Math.round(startX);
					curY = Math.round(startY);
					needMove = false;
				}
				switch (type)
				{
				case PathIterator.SEG_MOVETO:
					if (open)
						out.command(CMD_CLOSEPATH);
					open = false;
					startX = pathX = coords[0];
					startY = pathY = coords[1];
					out.command(CMD_RMOVETO, Math.round(pathX) - curX, Math.round(pathY) - curY);
					curX = Math.round(pathX);
					curY = Math.round(pathY);
					needMove = false;
					break;
				case PathIterator.SEG_LINETO:
					pathX = coords[0];
					pathY = coords[1];
					out.command(CMD_RLINETO, Math.round(pathX) - curX, Math.round(pathY) - curY);
					curX = Math.round(pathX);
					curY = Math.round(pathY);
					open = true;
					break;
				case PathIterator.SEG_QUADTO:
				case PathIterator.SEG_CUBICTO:
					double c1x, c1y, c2x, c2y, ex, ey;
					if (type == PathIterator.SEG_QUADTO)
					{
						// the cubic that draws the same quadratic curve
						c1x = pathX + 2.0 / 3.0 * (coords[0] - pathX);
						c1y = pathY + 2.0 / 3.0 * (coords[1] - pathY);
						c2x = coords[2] + 2.0 / 3.0 * (coords[0] - coords[2]);
						c2y = coords[3] + 2.0 / 3.0 * (coords[1] - coords[3]);
						ex = coords[2];
						ey = coords[3];
					}
					else
					{
						c1x = coords[0];
						c1y = coords[1];
						c2x = coords[2];
						c2y = coords[3];
						ex = coords[4];
						ey = coords[5];
					}
					long x1 = Math.round(c1x), y1 = Math.round(c1y);
					long x2 = Math.round(c2x), y2 = Math.round(c2y);
					long x3 = Math.round(ex), y3 = Math.round(ey);
					out.command(CMD_RRCURVETO, x1 - curX, y1 - curY, x2 - x1, y2 - y1, x3 - x2, y3 - y2);
					curX = x3;
					curY = y3;
					pathX = ex;
					pathY = ey;
					open = true;
					break;
				case PathIterator.SEG_CLOSE:
					if (open)
						out.command(CMD_CLOSEPATH);
					open = false;
					// the charstring's current point stays; the path's goes back to the start
					pathX = startX;
					pathY = startY;
					needMove = true;
					break;
				default:
					break;
				}
			}
			if (open)
				out.command(CMD_CLOSEPATH);
		}
		out.command(CMD_ENDCHAR);
		return out.toByteArray();
	}
	
	/** Encodes numbers and commands of a Type 1 charstring. */
	private static final class Type1CharStringWriter
	{
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		
		void command(int command, long... operands)
		{
			for (long operand : operands)
				number((int) operand);
			mOut.write(command);
		}
		
		private void number(int v)
		{
			if ((v >= -107) && (v <= 107))
			{
				mOut.write(v + 139);
			}
			else if ((v >= 108) && (v <= 1131))
			{
				int w = v - 108;
				mOut.write((w >> 8) + 247);
				mOut.write(w & 0xff);
			}
			else if ((v >= -1131) && (v <= -108))
			{
				int w = -v - 108;
				mOut.write((w >> 8) + 251);
				mOut.write(w & 0xff);
			}
			else
			{
				mOut.write(255);
				mOut.write((v >>> 24) & 0xff);
				mOut.write((v >>> 16) & 0xff);
				mOut.write((v >>> 8) & 0xff);
				mOut.write(v & 0xff);
			}
		}
		
		byte[] toByteArray()
		{
			return mOut.toByteArray();
		}
	}
}

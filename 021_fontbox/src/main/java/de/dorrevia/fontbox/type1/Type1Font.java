package de.dorrevia.fontbox.type1;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.cff.Type1CharStringParser;
import org.apache.fontbox.util.BoundingBox;

/**
 * A Type 1 font, or the single font dictionary of a CIDFont, with its decrypted charstrings and
 * subroutines. {@link CIDFontParser} fills the fields directly; PFB files are read by the
 * served FontBox parser ({@link #createWithPFB(InputStream)}). Charstrings are interpreted by
 * FontBox's {@link Type1CharStringParser}.
 */
public final class Type1Font implements Type1CharStringReader, org.apache.fontbox.type1.Type1CharStringReader {

	// font dictionary
	String fontName = "";
	int paintType;
	int fontType;
	List<Number> fontMatrix = new ArrayList<>();
	List<Number> fontBBox = new ArrayList<>();

	// FontInfo dictionary
	String version = "";
	String notice = "";
	String fullName = "";
	String familyName = "";
	String weight = "";
	float italicAngle;
	boolean isFixedPitch;
	float underlinePosition;
	float underlineThickness;

	// Private dictionary
	List<Number> blueValues = new ArrayList<>();
	List<Number> otherBlues = new ArrayList<>();
	List<Number> familyBlues = new ArrayList<>();
	List<Number> familyOtherBlues = new ArrayList<>();
	float blueScale;
	int blueShift;
	int blueFuzz;
	List<Number> stdHW = new ArrayList<>();
	List<Number> stdVW = new ArrayList<>();
	List<Number> stemSnapH = new ArrayList<>();
	List<Number> stemSnapV = new ArrayList<>();
	boolean forceBold;
	int languageGroup;

	// binary parts
	final List<byte[]> subrs = new ArrayList<>();
	final Map<String, byte[]> charstrings = new LinkedHashMap<>();

	Type1Font() {
		// filled by the parsers
	}

	/**
	 * Reads a font from a PFB (Printer Font Binary) stream.
	 */
	public static Type1Font createWithPFB(InputStream pfbStream) throws IOException {
		org.apache.fontbox.type1.Type1Font parsed = org.apache.fontbox.type1.Type1Font.createWithPFB(pfbStream);
		Type1Font font = new Type1Font();
		font.fontName = parsed.getFontName();
		font.paintType = parsed.getPaintType();
		font.fontType = parsed.getFontType();
		font.fontMatrix = parsed.getFontMatrix();
		BoundingBox bbox = parsed.getFontBBox();
		font.fontBBox = Arrays.<Number>asList(bbox.getLowerLeftX(), bbox.getLowerLeftY(), bbox.getUpperRightX(), bbox.getUpperRightY());
		font.version = parsed.getVersion();
		font.notice = parsed.getNotice();
		font.fullName = parsed.getFullName();
		font.familyName = parsed.getFamilyName();
		font.weight = parsed.getWeight();
		font.italicAngle = parsed.getItalicAngle();
		font.isFixedPitch = parsed.isFixedPitch();
		font.underlinePosition = parsed.getUnderlinePosition();
		font.underlineThickness = parsed.getUnderlineThickness();
		font.blueValues = parsed.getBlueValues();
		font.otherBlues = parsed.getOtherBlues();
		font.familyBlues = parsed.getFamilyBlues();
		font.familyOtherBlues = parsed.getFamilyOtherBlues();
		font.blueScale = parsed.getBlueScale();
		font.blueShift = parsed.getBlueShift();
		font.stdHW = parsed.getStdHW();
		font.stdVW = parsed.getStdVW();
		font.stemSnapH = parsed.getStemSnapH();
		font.stemSnapV = parsed.getStemSnapV();
		font.forceBold = parsed.isForceBold();
		font.languageGroup = parsed.getLanguageGroup();
		font.subrs.addAll(parsed.getSubrsArray());
		font.charstrings.putAll(parsed.getCharStringsDict());
		return font;
	}

	/**
	 * @return the decrypted charstrings by glyph name (CID names for CIDFonts)
	 */
	public Map<String, byte[]> getCharStringsDict() {
		return charstrings;
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * @throws IOException if the font has no charstring of that name or it cannot be parsed
	 */
	@Override
	public Type1CharString getType1CharString(String name) throws IOException {
		byte[] bytes = charstrings.get(name);
		if (bytes == null) {
			throw new IOException("No charstring for glyph '" + name + "' in font " + fontName);
		}
		List<Object> sequence = new Type1CharStringParser(fontName, name).parse(bytes, subrs);
		return new Type1CharString(this, fontName, name, sequence);
	}
}

/*
 * Turns a CFFFont into PFB bytes in three parts. The first is a clear-text PostScript font
 * dictionary built from the top dictionary and encoding. The second is a private part holding each
 * glyph's charstring, encrypted with LEN_IV, with the whole part then eexec-encrypted. The third
 * is the zero trailer. Each part goes into a PFB segment with its own header, and an end marker
 * closes the file.
 */
package de.dorrevia.fontbox.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.fontbox.cff.Type1FontUtil;

/**
 * Writes a {@link CFFFont} as a Type 1 font in PFB form: the clear-text font dictionary, the
 * eexec-encrypted private dictionary with the charstrings, and the closing zeros.
 */
public final class Type1FontFormatter
{
	/** lenIV of the charstrings */
	private static final int LEN_IV = 4;
	
	private Type1FontFormatter()
	{}
	
	/**
	 * @param font the font
	 * @return the PFB bytes
	 * @throws IOException if the font can't be written
	 */
	public static byte[] formatPFB(CFFFont font) throws IOException
	{
		byte[] clearText = printClearText(font).getBytes(StandardCharsets.ISO_8859_1);
		// The private part is built as bytes, not as a string, because the encrypted charstrings
		// inside it are binary.
		byte[] encrypted = Type1FontUtil.eexecEncrypt(printPrivate(font));
		StringBuilder trailer = new StringBuilder();
		// Eight lines of 64 zeros make the 512 zeros a Type 1 font carries after its encrypted
		// part, before cleartomark.
		for (int i = 0; i < 8; i++)
			trailer.append("0000000000000000000000000000000000000000000000000000000000000000\n");
		trailer.append("cleartomark\n");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Segment type 1 holds ASCII text and type 2 binary data; the final 0x80 3 is the PFB end
		// marker and has no length.
		writeSegment(out, 1, clearText);
		writeSegment(out, 2, encrypted);
		writeSegment(out, 1, trailer.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(0x80);
		out.write(3);
		return out.toByteArray();
	}
	
	/**
	 * The header is 0x80, the type, then the data length as four bytes, low byte first; e.g. 300
	 * bytes give 2C 01 00 00.
	 */
	private static void writeSegment(ByteArrayOutputStream out, int type, byte[] data)
	{
		out.write(0x80);
		out.write(type);
		int length = data.length;
		out.write(length & 0xff);
		out.write((length >>> 8) & 0xff);
		out.write((length >>> 16) & 0xff);
		out.write((length >>> 24) & 0xff);
		out.write(data, 0, length);
	}
	
	private static String printClearText(CFFFont font)
	{
		StringBuilder sb = new StringBuilder();
		Object version = font.getProperty("version");
		// Without a version, the line still ends in a space before the newline.
		sb.append("%!FontType1-1.0: ").append(font.getName()).append(' ').append((version != null) ? version : "").append('\n');
		sb.append("12 dict begin\n");
		sb.append("/FontInfo 9 dict dup begin\n");
		appendString(sb, "version", version);
		appendString(sb, "Notice", font.getProperty("Notice"));
		appendString(sb, "FullName", font.getProperty("FullName"));
		appendString(sb, "FamilyName", font.getProperty("FamilyName"));
		appendString(sb, "Weight", font.getProperty("Weight"));
		appendNumber(sb, "ItalicAngle", font.getProperty("ItalicAngle"));
		sb.append("/isFixedPitch false def\n");
		appendNumber(sb, "UnderlinePosition", font.getProperty("UnderlinePosition"));
		appendNumber(sb, "UnderlineThickness", font.getProperty("UnderlineThickness"));
		sb.append("end readonly def\n");
		sb.append("/FontName /").append(font.getName()).append(" def\n");
		sb.append("/Encoding 256 array\n");
		// All 256 slots start as .notdef, and the font's codes then overwrite theirs, so unmapped
		// codes still name a glyph.
		sb.append("0 1 255 {1 index exch /.notdef put} for\n");
		for (Map.Entry<Integer, String> entry : font.getEncoding().entrySet())
			sb.append("dup ").append(entry.getKey()).append(" /").append(entry.getValue()).append(" put\n");
		sb.append("readonly def\n");
		sb.append("/PaintType 0 def\n");
		sb.append("/FontType 1 def\n");
		sb.append("/FontMatrix [0.001 0 0 0.001 0 0] readonly def\n");
		// As in AFMFormatter, FontBBox must be an int[4].
		int[] bbox = (int[]) font.getProperty("FontBBox");
		sb.append("/FontBBox {").append(bbox[0]).append(' ').append(bbox[1]).append(' ').append(bbox[2]).append(' ').append(bbox[3]).append("} readonly def\n");
		sb.append("currentdict end\n");
		sb.append("currentfile eexec\n");
		return sb.toString();
	}
	
	private static byte[] printPrivate(CFFFont font) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		print(out, "dup /Private 8 dict dup begin\n");
		print(out, "/RD {string currentfile exch readstring pop} executeonly def\n");
		print(out, "/ND {noaccess def} executeonly def\n");
		print(out, "/NP {noaccess put} executeonly def\n");
		print(out, "/BlueValues [] ND\n");
		print(out, "/MinFeature {16 16} ND\n");
		print(out, "/password 5839 def\n");
		print(out, "/lenIV " + LEN_IV + " def\n");
		// 2 index copies the font dictionary from beneath /Private and the Private dictionary. The
		// later readonly put therefore stores CharStrings in the font, and noaccess put then
		// stores Private there too.
		print(out, "2 index /CharStrings " + font.getGlyphs().size() + " dict dup begin\n");
		for (CFFFont.Glyph glyph : font.getGlyphs().values())
		{
			byte[] charString = Type1FontUtil.charstringEncrypt(glyph.mType1CharString, LEN_IV);
			// RD is given the encrypted length, since it reads exactly that many bytes after the
			// single space that ends its token.
			print(out, "/" + glyph.mName + " " + charString.length + " RD ");
			out.write(charString);
			print(out, " ND\n");
		}
		print(out, "end\n");
		print(out, "end\n");
		print(out, "readonly put\n");
		print(out, "noaccess put\n");
		print(out, "dup /FontName get exch definefont pop\n");
		// The mark pushed here is removed by the trailer's cleartomark after closefile ends the
		// encrypted section.
		print(out, "mark currentfile closefile\n");
		return out.toByteArray();
	}
	
	private static void print(ByteArrayOutputStream out, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
	
	private static void appendString(StringBuilder sb, String key, Object value)
	{
		if (value == null)
			return;
		sb.append('/').append(key).append(" (");
		for (char c : value.toString().toCharArray())
		{
			if ((c == '(') || (c == ')') || (c == '\\'))
				sb.append('\\');
			sb.append(c);
		}
		sb.append(") readonly def\n");
	}
	
	private static void appendNumber(StringBuilder sb, String key, Object value)
	{
		// Values are written unquoted, as toString gives them, so only numbers belong here.
		if (value != null)
			sb.append('/').append(key).append(' ').append(value).append(" def\n");
	}
}

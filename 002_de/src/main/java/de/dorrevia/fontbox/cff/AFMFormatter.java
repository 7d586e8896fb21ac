/*
 * Renders a CFFFont as AFM text. Header keys come from the font's top dictionary and are skipped
 * when absent. Then one C line is written per glyph in font order, giving its code, advance, name
 * and bounds. The encoding is inverted once up front, so each glyph finds its code by name.
 */
package de.dorrevia.fontbox.cff;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the metrics of a {@link CFFFont} in the Adobe Font Metrics (AFM) format.
 */
public final class AFMFormatter
{
	private AFMFormatter()
	{}
	
	/**
	 * @param font the font
	 * @return the AFM text (ISO-8859-1)
	 * @throws IOException if the metrics can't be written
	 */
	public static byte[] format(CFFFont font) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("StartFontMetrics 2.0\n");
		sb.append("FontName ").append(font.getName()).append('\n');
		appendValue(sb, "FullName", font.getProperty("FullName"));
		appendValue(sb, "FamilyName", font.getProperty("FamilyName"));
		appendValue(sb, "Weight", font.getProperty("Weight"));
		appendValue(sb, "ItalicAngle", font.getProperty("ItalicAngle"));
		sb.append("IsFixedPitch false\n");
		int[] bbox = (int[]) font.getProperty("FontBBox");
		// The cast and the four reads assume FontBBox is an int[4]; OnTheFlyCFFProducer.getCFFFont
		// fills it from the glyph bounds, or with zeros, when none was set.
		sb.append("FontBBox ").append(bbox[0]).append(' ').append(bbox[1]).append(' ').append(bbox[2]).append(' ').append(bbox[3]).append('\n');
		appendValue(sb, "UnderlinePosition", font.getProperty("UnderlinePosition"));
		appendValue(sb, "UnderlineThickness", font.getProperty("UnderlineThickness"));
		appendValue(sb, "Version", font.getProperty("version"));
		appendValue(sb, "Notice", font.getProperty("Notice"));
		sb.append("EncodingScheme FontSpecific\n");
		
		// Inverts code-to-name; if two codes map to one name, the later one in encoding order
		// wins.
		Map<String, Integer> codes = new HashMap<>();
		for (Map.Entry<Integer, String> entry : font.getEncoding().entrySet())
			codes.put(entry.getValue(), entry.getKey());
		sb.append("StartCharMetrics ").append(font.getGlyphs().size()).append('\n');
		for (CFFFont.Glyph glyph : font.getGlyphs().values())
		{
			Integer code = codes.get(glyph.mName);
			Rectangle2D b = glyph.mBounds;
			// Glyphs with no code, such as .notdef, which the producer never maps, get C -1, the
			// AFM mark for an unencoded glyph.
			sb.append("C ").append((code != null) ? code : -1)
				.append(" ; WX ").append(glyph.mAdvance)
				.append(" ; N ").append(glyph.mName)
				.append(" ; B ");
			// Bounds are rounded outwards to whole units, e.g. min x 0.4 and max x 10.2 become 0
			// and 11; an empty glyph writes 0 0 0 0.
			if (b == null)
				sb.append("0 0 0 0");
			else
				sb.append((int) Math.floor(b.getMinX())).append(' ').append((int) Math.floor(b.getMinY())).append(' ')
					.append((int) Math.ceil(b.getMaxX())).append(' ').append((int) Math.ceil(b.getMaxY()));
			sb.append(" ;\n");
		}
		sb.append("EndCharMetrics\n");
		sb.append("EndFontMetrics\n");
		// Characters outside ISO-8859-1 in names or values become '?' here.
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
	
	private static void appendValue(StringBuilder sb, String key, Object value)
	{
		if (value != null)
			sb.append(key).append(' ').append(value).append('\n');
	}
}

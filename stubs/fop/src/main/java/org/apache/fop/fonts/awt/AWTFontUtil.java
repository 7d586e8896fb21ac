package org.apache.fop.fonts.awt;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.fonts.FontTriplet;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * loads AWT fonts from font files. Types: TYPE1 (0), TRUETYPE for TrueType and OpenType (1),
 * NOT_FOUND (-1).
 */
public final class AWTFontUtil {

    public static final int NOT_FOUND = -1;
    public static final int TYPE1 = 0;
    public static final int TRUETYPE = 1;

    private AWTFontUtil() {
    }

    /**
     * @param filename the name of a font file
     * @return the type of the font file by its extension
     */
    public static int getTypeFromFilename(String filename) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc")) {
            return TRUETYPE;
        }
        if (name.endsWith(".pfb") || name.endsWith(".pfa")) {
            return TYPE1;
        }
        return NOT_FOUND;
    }

    /**
     * @param type TYPE1 or TRUETYPE
     * @param stream the font file
     * @return the font, at size 1
     * @throws FontFormatException if the file is no font of that type
     * @throws IOException if the file cannot be read
     */
    public static Font createFont(int type, InputStream stream) throws FontFormatException, IOException {
        if (type != TYPE1 && type != TRUETYPE) {
            throw new FontFormatException("Unknown font type " + type);
        }
        return Font.createFont(type == TYPE1 ? Font.TYPE1_FONT : Font.TRUETYPE_FONT, stream);
    }

    /**
     * Loads a font; with advanced typographic features, kerning and ligatures are switched on
     * for its text layout.
     * @param type TYPE1 or TRUETYPE
     * @param stream the font file
     * @param useAdvanced true to enable kerning and ligatures
     * @param triplet the FOP font triplet that the font stands for, or null
     * @return the font, at size 1 (carrying the triplet if one is given)
     * @throws FontFormatException if the file is no font of that type
     * @throws IOException if the file cannot be read
     */
    public static Font createFont(int type, InputStream stream, boolean useAdvanced,
            FontTriplet triplet) throws FontFormatException, IOException {
        Font font = createFont(type, stream);
        if (useAdvanced) {
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
            attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            attributes.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
            font = font.deriveFont(attributes);
        }
        return triplet != null ? new AWTFontWithTriplet(font, triplet) : font;
    }
}

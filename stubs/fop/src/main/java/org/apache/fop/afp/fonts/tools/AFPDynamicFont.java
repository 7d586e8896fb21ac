package org.apache.fop.afp.fonts.tools;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fop.afp.AFPConstants;
import org.apache.fop.afp.fonts.CharacterSet;
import org.apache.fop.afp.fonts.CharacterSetOrientation;
import org.apache.fop.afp.fonts.CharacterSetType;
import org.apache.fop.afp.util.ResourceAccessor;
import org.apache.fop.fonts.FontInfo;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: an AFP font made on the fly from an AWT font, so that text that a
 * Graphics2D paints with it stays text. For each size it makes a FOCA raster character set
 * (240 pels per inch, 0 degrees) and one code page (Windows-1252 code points); both are
 * embedded in the document as resources like the character sets and code pages of font files.
 * It registers itself in the font info under the name "font name@identity hash of the AWT
 * font".
 */
public class AFPDynamicFont extends org.apache.fop.afp.fonts.AFPFont {

    /** the resolution of the raster patterns (pels per inch) */
    private static final int RESOLUTION = 240;

    /** the encoding of the text (single byte) */
    private static final String ENCODING = "Cp1252";

    private static final int SF_MAX_DATA = 32759;

    private static int fontCount = 0;

    private final Font awtFont;

    private final Map<Integer, CharacterSet> charSets = new HashMap<Integer, CharacterSet>();

    /** the resources of this font (character sets and the code page) by their names */
    private final Map<String, byte[]> resources = new HashMap<String, byte[]>();

    /** the characters of the font with their code points and GCGIDs, in code point order */
    private final List<char[]> characters = new ArrayList<char[]>();

    private final Map<Character, String> gcgids = new HashMap<Character, String>();

    private final String codePageName;

    private final int number;

    private final ResourceAccessor accessor = new ResourceAccessor() {
        public InputStream createInputStream(URI uri) throws IOException {
            byte[] data = resources.get(uri.toString().trim());
            if (data == null) {
                throw new IOException("No resource of dynamic font " + getFontName() + ": " + uri);
            }
            return new ByteArrayInputStream(data);
        }
    };

    /**
     * Makes a font of an AWT font and registers it in the font info.
     * @param name the name of the font
     * @param awtFont the AWT font
     * @param fontInfo the font info to register the font in
     * @param technology the kind of character patterns asked for; raster patterns are made for
     *        both (outline fonts would need a Type 1 font program of the AWT font)
     * @param codePage a code page whose GCGIDs name the characters, or null for made names
     */
    public AFPDynamicFont(String name, Font awtFont, FontInfo fontInfo,
            FontPatterns.Technology technology, CodePage codePage) {
        super(name);
        this.awtFont = awtFont;
        synchronized (AFPDynamicFont.class) {
            this.number = ++fontCount;
        }
        this.codePageName = "T1D" + pad(number, 5);
        setEmbeddable(true);
        Map<Character, String> given = new HashMap<Character, String>();
        if (codePage != null) {
            for (Iterator<CodePageIndex.IndexEntry> it = codePage.getCharacters(); it.hasNext();) {
                CodePageIndex.IndexEntry entry = it.next();
                given.put(Character.valueOf(entry.getCharacter()), entry.getGcgid());
            }
        }
        Charset charset = Charset.forName(ENCODING);
        for (int code = 0x20; code <= 0xFF; code++) {
            String s = new String(new byte[] {(byte) code}, charset);
            char c = s.charAt(0);
            if (c == '\uFFFD' || !awtFont.canDisplay(c)) {
                continue;
            }
            String gcgid = given.get(Character.valueOf(c));
            if (gcgid == null) {
                gcgid = "UN" + pad(Integer.toHexString(c).toUpperCase(), 6);
            }
            characters.add(new char[] {c, (char) code});
            gcgids.put(Character.valueOf(c), gcgid);
        }
        resources.put(codePageName, makeCodePage());
        fontInfo.addMetrics(name + "@" + System.identityHashCode(awtFont), this);
    }

    /** {@inheritDoc} */
    public synchronized CharacterSet getCharacterSet(int size) {
        Integer key = Integer.valueOf(size);
        CharacterSet charSet = charSets.get(key);
        if (charSet == null) {
            String charSetName = "C0D" + pad(number, 2) + pad(charSets.size() + 1, 3);
            charSet = new CharacterSet(codePageName, ENCODING, CharacterSetType.SINGLE_BYTE,
                    charSetName, accessor, null);
            charSet.addCharacterSetOrientation(makeMetrics());
            resources.put(charSetName, makeRasterCharacterSet(charSetName, size));
            charSets.put(key, charSet);
        }
        return charSet;
    }

    /** The metrics in 1/1000 of the font size. */
    private CharacterSetOrientation makeMetrics() {
        Font font = awtFont.deriveFont(1000f);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        LineMetrics lm = font.getLineMetrics("Hxg", frc);
        CharacterSetOrientation cso = new CharacterSetOrientation(0);
        cso.setAscender(Math.round(lm.getAscent()));
        cso.setDescender(-Math.round(lm.getDescent()));
        cso.setCapHeight(height(font, frc, 'H'));
        cso.setXHeight(height(font, frc, 'x'));
        // the widths are kept by character value (with the first character 0 while they are set)
        char first = Character.MAX_VALUE;
        char last = 0;
        for (char[] ch : characters) {
            cso.setWidth(ch[0], Math.round(font.createGlyphVector(frc, new char[] {ch[0]})
                    .getGlyphMetrics(0).getAdvanceX()));
            first = (char) Math.min(first, ch[0]);
            last = (char) Math.max(last, ch[0]);
        }
        cso.setFirstChar(first);
        cso.setLastChar(last);
        cso.setSpaceIncrement(cso.getWidth(' '));
        cso.setEmSpaceIncrement(1000);
        return cso;
    }

    private static int height(Font font, FontRenderContext frc, char c) {
        return (int) Math.round(-font.createGlyphVector(frc, new char[] {c})
                .getVisualBounds().getMinY());
    }

    /** The code page: BCP, CPD, CPC, CPI, ECP. */
    private byte[] makeCodePage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeSF(out, 0xD3A887, ebcdic(codePageName, 8));
        byte[] cpd = new byte[42];
        put(cpd, 0, ebcdic("Dynamic code page " + getFontName(), 32));
        putWord(cpd, 32, 8); // GCGID length
        putWord(cpd, 36, characters.size()); // number of coded characters (4 bytes)
        putWord(cpd, 38, 1275); // GCSGID 1275 (Latin)
        putWord(cpd, 40, 1252); // CPGID
        writeSF(out, 0xD3A687, cpd);
        byte[] cpc = new byte[13];
        put(cpc, 0, ebcdic(gcgids.get(Character.valueOf(' ')) != null
                ? gcgids.get(Character.valueOf(' ')) : "SP010000", 8));
        cpc[8] = 0x00; // default character use flags
        cpc[9] = 0x0A; // CPI repeating groups of 10 bytes (single byte code points)
        cpc[10] = 0x20; // space character code point
        cpc[11] = 0x20;
        cpc[12] = 0x00; // code page use flags
        writeSF(out, 0xD3A787, cpc);
        byte[] cpi = new byte[characters.size() * 10];
        int pos = 0;
        for (char[] ch : characters) {
            put(cpi, pos, ebcdic(gcgids.get(Character.valueOf(ch[0])), 8));
            cpi[pos + 8] = 0x00; // flags
            cpi[pos + 9] = (byte) ch[1];
            pos += 10;
        }
        writeSF(out, 0xD38C87, cpi);
        writeSF(out, 0xD3A987, ebcdic(codePageName, 8));
        return out.toByteArray();
    }

    /** The raster character set of a size: BCF, FND, FNC, FNM, FNO, FNP, FNI, FNG, ECF. */
    private byte[] makeRasterCharacterSet(String charSetName, int sizeInMpt) {
        float pels = sizeInMpt / 1000f * RESOLUTION / 72f;
        Font font = awtFont.deriveFont(pels);
        FontRenderContext frc = new FontRenderContext(null, true, false);
        LineMetrics lm = font.getLineMetrics("Hxg", frc);
        int ascent = (int) Math.ceil(lm.getAscent());
        int descent = (int) Math.ceil(lm.getDescent());

        int count = characters.size();
        byte[] fnm = new byte[count * 8];
        byte[] fni = new byte[count * 28];
        ByteArrayOutputStream patterns = new ByteArrayOutputStream();
        int maxWidth = 1;
        int maxHeight = 1;
        int maxIncrement = 0;
        for (int i = 0; i < count; i++) {
            char c = characters.get(i)[0];
            GlyphVector gv = font.createGlyphVector(frc, new char[] {c});
            int increment = Math.round(gv.getGlyphMetrics(0).getAdvanceX());
            Rectangle2D bounds = gv.getPixelBounds(frc, 0, 0);
            int width = Math.max(1, (int) bounds.getWidth());
            int height = Math.max(1, (int) bounds.getHeight());
            int left = (int) bounds.getX();
            int top = (int) bounds.getY(); // negative: above the baseline
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setColor(java.awt.Color.WHITE);
                g.drawGlyphVector(gv, -left, -top);
            } finally {
                g.dispose();
            }
            int offset = patterns.size();
            int rowBytes = (width + 7) / 8;
            for (int y = 0; y < height; y++) {
                for (int xb = 0; xb < rowBytes; xb++) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        if (x < width && (image.getRGB(x, y) & 0xFFFFFF) != 0) {
                            b |= 0x80 >> bit;
                        }
                    }
                    patterns.write(b);
                }
            }
            putWord(fnm, i * 8, width - 1);
            putWord(fnm, i * 8 + 2, height - 1);
            putDWord(fnm, i * 8 + 4, offset);

            int pos = i * 28;
            put(fni, pos, ebcdic(gcgids.get(Character.valueOf(c)), 8));
            putWord(fni, pos + 8, increment);
            putWord(fni, pos + 10, -top); // ascender height
            putWord(fni, pos + 12, height + top); // descender depth
            putWord(fni, pos + 16, i); // FNM index
            putWord(fni, pos + 18, left); // A-space
            putWord(fni, pos + 20, width); // B-space
            putWord(fni, pos + 22, increment - left - width); // C-space
            putWord(fni, pos + 26, -top); // baseline offset
            maxWidth = Math.max(maxWidth, width);
            maxHeight = Math.max(maxHeight, height);
            maxIncrement = Math.max(maxIncrement, increment);
        }
        byte[] patternData = patterns.toByteArray();
        int space = Math.round(font.createGlyphVector(frc, new char[] {' '})
                .getGlyphMetrics(0).getAdvanceX());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeSF(out, 0xD3A889, ebcdic(charSetName, 8));
        byte[] fnd = new byte[80];
        put(fnd, 0, ebcdic(getFontName(), 32));
        fnd[32] = (byte) (awtFont.isBold() ? 7 : 5); // weight class
        fnd[33] = 5; // width class: medium
        int tenthPoints = Math.round(sizeInMpt / 100f);
        putWord(fnd, 34, tenthPoints); // max, nominal, min vertical size
        putWord(fnd, 36, tenthPoints);
        putWord(fnd, 38, tenthPoints);
        putWord(fnd, 40, tenthPoints); // horizontal sizes
        putWord(fnd, 42, tenthPoints);
        putWord(fnd, 44, tenthPoints);
        putWord(fnd, 76, 1275); // GCSGID
        writeSF(out, 0xD3A689, fnd);
        byte[] fnc = new byte[22];
        fnc[0] = 1;
        fnc[1] = 0x05; // laser matrix N-bit wide
        fnc[3] = 0x00; // font use flags
        fnc[4] = 0x00; // unit base: 10 inches
        fnc[5] = 0x00;
        putWord(fnc, 6, RESOLUTION * 10);
        putWord(fnc, 8, RESOLUTION * 10);
        putWord(fnc, 10, maxWidth - 1);
        putWord(fnc, 12, maxHeight - 1);
        fnc[14] = 26; // FNO repeating group length
        fnc[15] = 28; // FNI repeating group length
        fnc[16] = 0x00; // pattern data alignment: 1 byte
        fnc[17] = (byte) (patternData.length >> 16);
        fnc[18] = (byte) (patternData.length >> 8);
        fnc[19] = (byte) patternData.length;
        fnc[20] = 22; // FNP repeating group length
        fnc[21] = 8; // FNM repeating group length
        writeSF(out, 0xD3A789, fnc);
        writeSF(out, 0xD3A289, fnm);
        byte[] fno = new byte[26];
        putWord(fno, 4, ascent); // max baseline offset
        putWord(fno, 6, maxIncrement);
        putWord(fno, 8, space); // space character increment
        putWord(fno, 10, ascent + descent); // max baseline extent
        fno[12] = 0x02; // orientation control flags
        putWord(fno, 14, Math.round(pels)); // em space increment
        putWord(fno, 18, Math.round(font.createGlyphVector(frc, new char[] {'0'})
                .getGlyphMetrics(0).getAdvanceX())); // figure space increment
        putWord(fno, 20, maxIncrement); // nominal character increment
        putWord(fno, 22, Math.round(lm.getHeight())); // default baseline increment
        writeSF(out, 0xD3AE89, fno);
        byte[] fnp = new byte[22];
        putWord(fnp, 2, height(font, frc, 'x'));
        putWord(fnp, 4, height(font, frc, 'M'));
        putWord(fnp, 6, ascent);
        putWord(fnp, 8, descent);
        fnp[15] = 1;
        int underscoreWidth = Math.max(1, Math.round(lm.getUnderlineThickness()));
        fnp[17] = (byte) underscoreWidth;
        putWord(fnp, 20, Math.round(lm.getUnderlineOffset()));
        writeSF(out, 0xD3AC89, fnp);
        writeSF(out, 0xD38C89, fni);
        writeSF(out, 0xD3EE89, patternData);
        writeSF(out, 0xD3A989, ebcdic(charSetName, 8));
        return out.toByteArray();
    }

    /** Writes a structured field (several if its data is too long for one). */
    private static void writeSF(ByteArrayOutputStream out, int id, byte[] data) {
        int pos = 0;
        do {
            int len = Math.min(SF_MAX_DATA, data.length - pos);
            int sfLength = 8 + len;
            out.write(0x5A);
            out.write(sfLength >> 8);
            out.write(sfLength);
            out.write(id >> 16);
            out.write(id >> 8);
            out.write(id);
            out.write(0); // flags
            out.write(0); // sequence number
            out.write(0);
            out.write(data, pos, len);
            pos += len;
        } while (pos < data.length);
    }

    private static byte[] ebcdic(String s, int length) {
        StringBuilder sb = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        try {
            return sb.toString().getBytes(AFPConstants.EBCIDIC_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(byte[] data, int pos, byte[] bytes) {
        System.arraycopy(bytes, 0, data, pos, bytes.length);
    }

    private static void putWord(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    private static void putDWord(byte[] data, int pos, int value) {
        putWord(data, pos, value >> 16);
        putWord(data, pos + 2, value);
    }

    private static String pad(int value, int length) {
        return pad(String.valueOf(value), length);
    }

    private static String pad(String value, int length) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    public int getAscender(int size) {
        return getCharacterSet(size).getAscender() * size;
    }

    /** {@inheritDoc} */
    public int getCapHeight(int size) {
        return getCharacterSet(size).getCapHeight() * size;
    }

    /** {@inheritDoc} */
    public int getDescender(int size) {
        return getCharacterSet(size).getDescender() * size;
    }

    /** {@inheritDoc} */
    public int getXHeight(int size) {
        return getCharacterSet(size).getXHeight() * size;
    }

    /** {@inheritDoc} */
    public int getWidth(int character, int size) {
        return getCharacterSet(size).getWidth((char) character) * size;
    }

    /** {@inheritDoc} */
    public int[] getWidths() {
        return getCharacterSet(12000).getWidths();
    }

    /** {@inheritDoc} */
    public boolean hasChar(char c) {
        return gcgids.containsKey(Character.valueOf(c));
    }

    /** {@inheritDoc} */
    public char mapChar(char c) {
        return c;
    }

    /** {@inheritDoc} */
    public String getEncodingName() {
        return ENCODING;
    }
}

/*
 * An AWT font whose glyphs come from four abstract methods of a subclass: charToCode, getWidth,
 * getGlyphOutline and codeToChar. Each createGlyphVector overload turns characters into glyph
 * codes through charToCode and builds an EmulatedGlyphVector. That vector places the glyphs left
 * to right on y 0, each one advanced by getWidth. It builds outlines, bounds and metrics by moving
 * getGlyphOutline to each glyph's position and applying any glyph transform. The canDisplay
 * methods all end in Font.canDisplay(int). So they test the AWT font behind the font's name, not
 * charToCode.
 */
package org.apache.fop.fonts.awt;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;
import java.util.Arrays;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * an AWT font whose glyphs come from the program instead of a font installed on the machine
 * (AFP, PCL and PDF fonts). A subclass maps characters to glyph codes and gives each glyph's
 * advance and outline at the font's size; glyph vectors of this font are laid out and outlined
 * from them.
 */
public abstract class AWTFontEmulation extends Font {

    private static final long serialVersionUID = 1L;

    protected AWTFontEmulation(String name, int style, int size) {
        super(name, style, size);
    }

    /**
     * @param code the glyph code
     * @return the advance of the glyph at this font's size
     */
    public abstract float getWidth(int code);

    /**
     * @param code the glyph code
     * @return the glyph's outline at this font's size, origin on the base line, y down
     */
    public abstract Shape getGlyphOutline(int code);

    /**
     * @param code the glyph code
     * @return the character that the glyph shows
     */
    public abstract char codeToChar(int code);

    /**
     * @param character a character
     * @return the glyph code that shows it
     */
    public abstract int charToCode(char character);

    /**
     * Makes a PostScript name of a font name: white space, the PostScript delimiters
     * ( ) &lt; &gt; [ ] { } / % and characters outside printable ASCII become '_'.
     * @param name the font name, or null
     * @return the PostScript name, or null for null
     */
    protected static String stringToPSName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = c > 0x20 && c < 0x7F && "()<>[]{}/%".indexOf(c) < 0;
            sb.append(valid ? c : '_');
        }
        return sb.toString();
    }

    @Override
    public boolean canDisplay(char c) {
        return canDisplay((int) c);
    }

    @Override
    public int canDisplayUpTo(char[] text, int start, int limit) {
        for (int i = start; i < limit; i++) {
            if (!canDisplay(text[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int canDisplayUpTo(String str) {
        return canDisplayUpTo(str.toCharArray(), 0, str.length());
    }

    @Override
    public int canDisplayUpTo(CharacterIterator iter, int start, int limit) {
        for (char c = iter.setIndex(start); iter.getIndex() < limit; c = iter.next()) {
            if (!canDisplay(c)) {
                return iter.getIndex();
            }
        }
        return -1;
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, String str) {
        return createGlyphVector(frc, str.toCharArray());
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] codes = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            codes[i] = charToCode(chars[i]);
        }
        return createGlyphVector(frc, codes);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        StringBuilder sb = new StringBuilder();
        for (char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
            sb.append(c);
        }
        return createGlyphVector(frc, sb.toString());
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) {
        return new EmulatedGlyphVector(this, frc, glyphCodes.clone());
    }

    @Override
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] text, int start, int limit, int flags) {
        return createGlyphVector(frc, Arrays.copyOfRange(text, start, limit));
    }

    @Override
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        return createGlyphVector(frc, Arrays.copyOfRange(chars, beginIndex, limit)).getLogicalBounds();
    }

    /** Glyph vector of an emulated font: advances and outlines come from the font. */
    private static final class EmulatedGlyphVector extends GlyphVector {

        private final AWTFontEmulation font;
        private final FontRenderContext frc;
        private final int[] codes;
        /** start of each glyph, and the end of the last one */
        private final Point2D[] positions;
        private final AffineTransform[] transforms;

        EmulatedGlyphVector(AWTFontEmulation font, FontRenderContext frc, int[] codes) {
            this.font = font;
            this.frc = frc;
            this.codes = codes;
            this.positions = new Point2D[codes.length + 1];
            this.transforms = new AffineTransform[codes.length];
            performDefaultLayout();
        }

        @Override
        public Font getFont() {
            return font;
        }

        @Override
        public FontRenderContext getFontRenderContext() {
            return frc;
        }

        @Override
        public void performDefaultLayout() {
            double x = 0;
            for (int i = 0; i < codes.length; i++) {
                positions[i] = new Point2D.Double(x, 0);
                transforms[i] = null;
                x += font.getWidth(codes[i]);
            }
            positions[codes.length] = new Point2D.Double(x, 0);
        }

        @Override
        public int getNumGlyphs() {
            return codes.length;
        }

        @Override
        public int getGlyphCode(int glyphIndex) {
            return codes[glyphIndex];
        }

        @Override
        public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
            int[] result = (codeReturn != null) ? codeReturn : new int[numEntries];
            System.arraycopy(codes, beginGlyphIndex, result, 0, numEntries);
            return result;
        }

        /** Ascent and descent of the glyphs as they stand, for the logical bounds. */
        private double[] verticalExtent() {
            double ascent = 0;
            double descent = 0;
            for (int i = 0; i < codes.length; i++) {
                Rectangle2D b = font.getGlyphOutline(codes[i]).getBounds2D();
                ascent = Math.max(ascent, -b.getMinY());
                descent = Math.max(descent, b.getMaxY());
            }
            return new double[] {ascent, descent};
        }

        @Override
        public Rectangle2D getLogicalBounds() {
            double[] extent = verticalExtent();
            double minX = 0;
            double maxX = 0;
            for (int i = 0; i < positions.length; i++) {
                minX = Math.min(minX, positions[i].getX());
                maxX = Math.max(maxX, positions[i].getX());
            }
            return new Rectangle2D.Double(minX, -extent[0], maxX - minX, extent[0] + extent[1]);
        }

        @Override
        public Rectangle2D getVisualBounds() {
            return getOutline().getBounds2D();
        }

        @Override
        public Shape getOutline() {
            return getOutline(0, 0);
        }

        @Override
        public Shape getOutline(float x, float y) {
            GeneralPath path = new GeneralPath();
            for (int i = 0; i < codes.length; i++) {
                path.append(getGlyphOutline(i), false);
            }
            if (x != 0 || y != 0) {
                path.transform(AffineTransform.getTranslateInstance(x, y));
            }
            return path;
        }

        @Override
        public Shape getGlyphOutline(int glyphIndex) {
            AffineTransform at = AffineTransform.getTranslateInstance(
                    positions[glyphIndex].getX(), positions[glyphIndex].getY());
            if (transforms[glyphIndex] != null) {
                at.concatenate(transforms[glyphIndex]);
            }
            return at.createTransformedShape(font.getGlyphOutline(codes[glyphIndex]));
        }

        @Override
        public Point2D getGlyphPosition(int glyphIndex) {
            return (Point2D) positions[glyphIndex].clone();
        }

        @Override
        public void setGlyphPosition(int glyphIndex, Point2D newPos) {
            positions[glyphIndex] = new Point2D.Double(newPos.getX(), newPos.getY());
        }

        @Override
        public AffineTransform getGlyphTransform(int glyphIndex) {
            return (transforms[glyphIndex] == null) ? null : new AffineTransform(transforms[glyphIndex]);
        }

        @Override
        public void setGlyphTransform(int glyphIndex, AffineTransform newTX) {
            transforms[glyphIndex] = (newTX == null || newTX.isIdentity()) ? null : new AffineTransform(newTX);
        }

        @Override
        public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
            float[] result = (positionReturn != null) ? positionReturn : new float[numEntries * 2];
            for (int i = 0; i < numEntries; i++) {
                Point2D p = positions[beginGlyphIndex + i];
                result[i * 2] = (float) p.getX();
                result[i * 2 + 1] = (float) p.getY();
            }
            return result;
        }

        @Override
        public Shape getGlyphLogicalBounds(int glyphIndex) {
            double[] extent = verticalExtent();
            Rectangle2D box = new Rectangle2D.Double(0, -extent[0], font.getWidth(codes[glyphIndex]), extent[0] + extent[1]);
            AffineTransform at = AffineTransform.getTranslateInstance(
                    positions[glyphIndex].getX(), positions[glyphIndex].getY());
            if (transforms[glyphIndex] != null) {
                at.concatenate(transforms[glyphIndex]);
            }
            return at.createTransformedShape(box);
        }

        @Override
        public Shape getGlyphVisualBounds(int glyphIndex) {
            return getGlyphOutline(glyphIndex).getBounds2D();
        }

        @Override
        public GlyphMetrics getGlyphMetrics(int glyphIndex) {
            int code = codes[glyphIndex];
            return new GlyphMetrics(font.getWidth(code), font.getGlyphOutline(code).getBounds2D(), GlyphMetrics.STANDARD);
        }

        @Override
        public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
            return null;
        }

        @Override
        public boolean equals(GlyphVector set) {
            if (!(set instanceof EmulatedGlyphVector)) {
                return false;
            }
            EmulatedGlyphVector other = (EmulatedGlyphVector) set;
            return font.equals(other.font) && Arrays.equals(codes, other.codes)
                    && Arrays.equals(positions, other.positions) && Arrays.equals(transforms, other.transforms);
        }
    }
}

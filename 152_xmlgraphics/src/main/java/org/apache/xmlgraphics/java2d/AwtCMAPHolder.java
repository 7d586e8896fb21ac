package org.apache.xmlgraphics.java2d;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.xmlgraphics.util.IdentityKey;
import org.apache.xmlgraphics.util.SegmentedIntCharMap;

/**
 * This class keeps reverse cmaps for AWT fonts, used to convert glyph codes back into
 * characters. The reverse cmaps are built by probing the font and are cached per font
 * instance in a {@link WeakHashMap}, so they need not be rebuilt at the next lookup.
 */
public class AwtCMAPHolder {
    
    /**
     * There is one reverse map per font instance. WeakHashMap entries can be dropped once their
     * key is no longer strongly reachable, in which case the map is rebuilt on the next lookup.
     */
    private Map<IdentityKey<Font>,SegmentedIntCharMap> mInvCMAPs
            = new WeakHashMap<IdentityKey<Font>, SegmentedIntCharMap>();
    
    /**
     * Conversion of a glyph code into a unicode codepoint
     * @param awtFont font from with the glyph code originated
     * @param glyphCode glyph ID
     * @return unicode character mapped to the glyph code
     */
    public char convertGlyphToChar(Font awtFont, int glyphCode) {
        // Delegation is followed until a font owns its cmap. The chain must end, or this loop
        // never returns.
        while (awtFont instanceof DelegatingCMAPSupport) {
            awtFont = ((DelegatingCMAPSupport)awtFont).getDelegateFontForCMAP();
        }
        // Fonts with a direct cmap answer at once, without probing or caching.
        if (awtFont instanceof DirectCMAPSupport) {
            return ((DirectCMAPSupport)awtFont).codeToChar(glyphCode);
        }

        SegmentedIntCharMap invCMAP = getInvCMAP(awtFont);
        // Glyphs that probing never reached give the map's unset value, which processCharacter
        // treats as 0xFFFD.
        return invCMAP.get(glyphCode);
    }
    
    private SegmentedIntCharMap getInvCMAP(Font awtFont) {
        IdentityKey<Font> key = new IdentityKey<Font>(awtFont);
        SegmentedIntCharMap invCMAP = mInvCMAPs.get(key);
        // Probing runs only once per cached font, since building the map is costly.
        if (invCMAP == null) {
            invCMAP = makeInvCMAP(awtFont);
            mInvCMAPs.put(key, invCMAP);
        }
        return invCMAP;
    }

    private SegmentedIntCharMap makeInvCMAP(Font awtFont) {
        InverseCMAPBuilder builder = new InverseCMAPBuilder(awtFont);
        builder.process();
        return builder.getInvCMAP();
    }
    
    private static class InverseCMAPBuilder {
        private final Font mAwtFont;
        private SegmentedIntCharMap mInvCMAP;
        private FontRenderContext mFRC;
        
        public InverseCMAPBuilder(Font awtFont) {
            mInvCMAP = new SegmentedIntCharMap();
            mAwtFont = awtFont;
            // The identity transform keeps glyph lookups independent of any device scaling.
            mFRC = new FontRenderContext(new AffineTransform(), true, true);
        }
        
        protected SegmentedIntCharMap getInvCMAP() {
            return mInvCMAP;
        }

        /**
         * Build the reverse cmap by probing the characters the AWT font can display.
         */
        public void process() {
            // first 256 code points
            processRange(0x0000, 0x00FF);
            // continue until the first character the font can't display
            processUninterruptedRange(0x0100);
            // currency symbols
            processRange(0x20A0, 0x20CF);
            // some Latin ligatures
            processRange(0xFB00, 0xFB06);
            // part of the private use area
            processRange(0xF000, 0xF2FF);
        }
        
        /**
         * Helper method that tries to map all unicode characters between firstCode and lastCode to a
         * reverse cmap.
         * @param firstCode first char in range (inclusive)
         * @param lastCode  final char in range (inclusive)
         */
        public void processRange(int firstCode, int lastCode) {
            // Both bounds are inclusive, so 0x0000 to 0x00FF probes 256 code points.
            for (int code = firstCode; code <= lastCode; code++) {
                processCharacter(code);
            }
        }

        public void processUninterruptedRange(int firstCode) {
            int code = firstCode;
            boolean carryOn = true;
            while (carryOn) {
                // The probe stops at the first code point the font cannot display, and that code
                // point is not mapped. Invalid code points past the Unicode range make canDisplay
                // throw, which ends the loop.
                carryOn = processCharacter(code++);
            }
        }

        private boolean processCharacter(int charCode) {
            boolean canDisplay = false;
            // canDisplay may throw for some fonts; treat that as not displayable.
            try {
                canDisplay = mAwtFont.canDisplay(charCode);
            } catch (Exception ex) {
                canDisplay = false;
            }

            if (canDisplay) {
                // Only c[0] is stored, so a supplementary code point reached by the open-ended
                // probe is recorded as its high surrogate.
                char[] c = Character.toChars(charCode);
                GlyphVector gv = mAwtFont.createGlyphVector(mFRC, c);
                // Only the first glyph is used, assuming one glyph per character.
                int gid = gv.getGlyphCode(0);
                // keep the first character found for a glyph
                if (mInvCMAP.get(gid) == 0xFFFD) {
                    mInvCMAP.put(gid, c[0]);
                }
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Interface to be implemented font's with direct (i.e. Unicode) cmap
     */
    public static interface DirectCMAPSupport {
        /**
         * Convert a character to glyph code
         * @param ch char to convert
         * @return correspondent glyph ID
         */
        int charToCode(char ch);

        /**
         * Convert a glyph code to its unicode character
         * @param glyphCode glyph ID
         * @return unicode character
         */
        char codeToChar(int glyphCode);
    }
    
    /**
     * Interface to be implemented by font's that delegate their CMAP to another font
     */
    public static interface DelegatingCMAPSupport {
        /**
         * Delegate font reference
         * @return delegate font
         */
        Font getDelegateFontForCMAP();
    }
}

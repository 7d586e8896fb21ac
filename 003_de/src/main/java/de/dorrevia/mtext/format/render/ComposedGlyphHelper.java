package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.format.font.EnhancedFontMetrics;
import de.dorrevia.mtext.format.font.FontAdapterHelper;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.image.FontInfoContainer;

/**
 * Helper class to handle text with composed/combined glyphs.
 * <p>
 * {@link de.dorrevia.mtext.format.render.ComposedGlyphHelper} handles drawing of glyphs that are
 * composed of a regular character followed by one or more combining characters.
 * <p>
 * Where possible, a combination is first normalized according to
 * {@link Normalizer.Form#NFKC} if the font has glyphs for all characters of the normalized
 * combination ({@link Normalizer#normalize(CharSequence, Normalizer.Form)}).
 * <p>
 * Remaining combining characters are drawn as separate text chunks. The font metrics of the
 * font are used for the placement of each of these characters relative to its parent character.
 */
public class ComposedGlyphHelper {

    /**
     * The default vertical gap fragment added to a non-spacing combination character if
     * it requires a vertical offset and if font metrics does not specify an offset directly.
     * <p>
     * The height of the parent character is divided by this value.
     * <p>
     * If {@link #VERTICAL_GAP_FRAGMENT} is set to 10.0 then the vertical gap is 1/10 of
     * the height of the character.
     */
    private static final double VERTICAL_GAP_FRAGMENT = 10;

    /**
     * The default italic angle in radian.
     */
    private static final float DEFAULT_ITALIC_ANGLE = 0.17453294f;

    /**
     * Special character with "empty" meaning.
     */
    private static final char EMPTY_CHARACTER = 0x00;

    /**
     * The Log instance.
     */
    private static final Log mLog = LogFactory.getLog(ComposedGlyphHelper.class);

    /**
     * Singleton instance of {@link de.dorrevia.mtext.format.render.ComposedGlyphHelper}.
     */
    public static final ComposedGlyphHelper INSTANCE = new ComposedGlyphHelper();

    /**
     * Draws the given text respecting composed characters and returns a list
     * of text chunks to be drawn instead.
     * <p>
     * If the text does not contain any composed characters, then a list with the
     * given key text as single entry is returned. If some composed characters are
     * found then a list of one or more {@link de.dorrevia.mtext.format.render.ComposedGlyphHelper.TextChunk} objects is returned
     * which require separated drawing (instead of drawing the whole text at once).
     * <p>
     * In any case it is expected that the given text does not require any additional adjustment
     * by the caller. Each draw instruction added to the given method parameters is considered
     * as drawing in addition, e.g., for justified text. Drawing of sub-texts can shift the
     * positions of characters/glyphs, thus resulting in misplaced glyphs.
     * <p>
     * The given font must be a AWT based font instance.
     *
     * @param pFont the font to be used
     * @param pKey the text to be drawn
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     * @param pFontInfos additional font information used for finding an AWT based font
     * @return the list of text chunks to be drawn instead.
     * @throws org.apache.fop.fonts.exceptions.FontRuntimeException if a character has no glyph (only if checking is enabled)
     * and no replacement character is given or the replacement character has no glyph
     */
    public static List<TextChunk> drawText(Font pFont, TextChunk pKey, Character pCharReplacement,
                                           boolean pCheckChar,
                                           FontInfoContainer pFontInfos) {
        // Plain text skips the metrics lookup and is returned unchanged; a null pKey gives an
        // empty list.
        if (containsComposedGlyphs(pKey)) {
            EnhancedFontMetrics aFontMetrics = FontAdapterHelper.getEnhancedFontMetrics(pFont,
                    pFontInfos,
                    true);
            // The instance method normalizes pKey in place, so afterwards its text may be shorter
            // and may hold precomposed or replacement characters. The list is never null here,
            // because a null pKey never reaches this branch.
            return INSTANCE.drawText(aFontMetrics, pKey, pCharReplacement, pCheckChar);
        }
        return wrapToList(pKey);
    }

    /**
     * Draws the given text respecting composed characters and returns a list
     * of text chunks to be drawn instead.
     * <p>
     * If the text does not contain any composed characters, then a list with the
     * given key text as single entry is returned. If some composed characters are
     * found then a list of one or more {@link de.dorrevia.mtext.format.render.ComposedGlyphHelper.TextChunk} objects is returned
     * which require separated drawing (instead of drawing the whole text at once).
     * <p>
     * In any case it is expected that the given text does not require any additional adjustment
     * by the caller. Each draw instruction added to the given method parameters is considered
     * as drawing in addition, e.g., for justified text. Drawing of sub-texts can shift the
     * positions of characters/glyphs, thus resulting in misplaced glyphs.
     * <p>
     * The given font is a FOP based font instance.
     *
     * @param pFont the font to be used
     * @param pKey the text to be drawn
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     * @param pFontInfos additional font information used for finding an AWT based font
     * @return the list of text chunks to be drawn instead.
     * @throws org.apache.fop.fonts.exceptions.FontRuntimeException if a character has no glyph (only if checking is enabled)
     * and no replacement character is given or the replacement character has no glyph
     */
    public static List<TextChunk> drawText(org.apache.fop.fonts.Font pFont, TextChunk pKey, Character pCharReplacement,
                                           boolean pCheckChar, FontInfoContainer pFontInfos) {
        if (containsComposedGlyphs(pKey)) {
            EnhancedFontMetrics aFontMetrics =
                FontAdapterHelper.getEnhancedFontMetrics(pFont, pFontInfos);
            return INSTANCE.drawText(aFontMetrics, pKey, pCharReplacement, pCheckChar);
        }
        return wrapToList(pKey);
    }

    /**
     * Returns whether the given text contains composed glyphs; {@code false} if {@code pText} is {@code null}.
     *
     * @param pText the text to be checked
     * @return {@code true} if the text contains at least one composed character and {@code false} otherwise
     */
    private static boolean containsComposedGlyphs(TextChunk pText) {
        if (pText != null) {
            CharacterIterator aTextIt = pText.getIterator();
            int aEndIndex = aTextIt.getEndIndex();
            char aChar = aTextIt.first();
            // For empty text, first() leaves the index at the end, so the loop does not run and
            // the result is false.
            while (aTextIt.getIndex() < aEndIndex) {
                if (isCombiningMark(aChar)) {
                    return true;
                }
                aChar = aTextIt.next();
            }
        }
        return false;
    }

    /**
     * Returns a list with the given text chunk as single entry. If {@code pText} is {@code null}, a
     * list with no entry is returned.
     *
     * @param pText the text chunk to be put into a list
     * @return the list with the given chunk depending on whether the text chunk is {@code null}
     */
    private static List<TextChunk> wrapToList(TextChunk pText) {
        return pText == null ? new ArrayList<TextChunk>(0) : pText.asList();
    }

    /**
     * Returns whether a character is a combining or non-spacing character that should not
     * be drawn directly as single glyph but in combination with another glyph.
     *
     * @param pChar the character to be checked
     * @return {@code true} if the given character is a combining character and {@code false} otherwise
     */
    public static boolean isCombiningMark(char pChar) {
        return UnicodeCombiningClass.isCombiningMark(pChar);
    }

    /**
     * Constructor of {@code ComposedGlyphHelper}.
     */
    protected ComposedGlyphHelper() {
    }

    /**
     * Returns the replacement character of {@code pChar}.
     *
     * @param pFontMetrics the font metrics
     * @param pChar the character
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     * @param pTextChunk the text chunk to be drawn and being checked
     * @return the replacement character of {@code pChar}
     * @throws org.apache.fop.fonts.exceptions.FontRuntimeException if {@code pChar} has no glyph (only if checking is enabled)
     * and no replacement character is given or the replacement character has no glyph
     */
    private char checkAndHandleChar(EnhancedFontMetrics pFontMetrics, char pChar,
                                    Character pCharReplacement,
                                    boolean pCheckChar, TextChunk pTextChunk) {
        // EMPTY_CHARACTER slots from normalization must come back unchanged so that
        // replaceTextData can drop them. For the same reason they never count as a replacement in
        // checkAndHandleCombination.
        if (pChar == EMPTY_CHARACTER || pChar == '\uf020') {
            // empty characters and the space placeholder are not checked
            return pChar;
        }
        // Missing characters are only replaced when checking is on; with pCheckChar false they
        // pass through unchanged.
        if (!pFontMetrics.hasChar(pChar) && pCheckChar) {
            Character aReplacementChar = FontUtil.getReplacementCharacter(pChar,
                    pCharReplacement,
                    0,
                    new FontUtil.CharProvider[] {pFontMetrics});
            // No replacement is available for this character. The whole text chunk goes into the
            // exception for context.
            if (aReplacementChar == null) {
                throw FontRuntimeException.missingCharacterOnly(pFontMetrics.getFontName(),
                    pChar,
                    pTextChunk.toString());
            }
            char aNewChar = aReplacementChar;
            // The replacement is checked against the same font, so a replacement without a glyph
            // also fails instead of being drawn.
            if (!pFontMetrics.hasChar(aNewChar)) {
                throw FontRuntimeException.missingReplacementCharacter(pFontMetrics.getFontName(),
                    pChar,
                    aNewChar,
                    pTextChunk.toString());
            }
            return aNewChar;
        }
        return pChar;
    }

    /**
     * Returns the replacement characters of a character combination.
     *
     * @param pFontMetrics the font metrics
     * @param pCombination the character combination
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     * @param pTextChunk the text chunk to be drawn and being checked
     * @return the string containing the replacement characters
     * @throws org.apache.fop.fonts.exceptions.FontRuntimeException if a character has no glyph (only if checking is enabled)
     * and no replacement character is given or the replacement character has no glyph
     */
    private String checkAndHandleCombination(EnhancedFontMetrics pFontMetrics, String pCombination,
                                             Character pCharReplacement, boolean pCheckChar,
                                             TextChunk pTextChunk) {
        if (pCombination == null) {
            return null;
        }
        int aLength = pCombination.length();
        if (aLength <= 0) {
            return pCombination;
        }
        char[] aNewCombination = new char[aLength];
        // The parent is checked on its own first. If only the parent is replaced, the following
        // marks stay and are placed on the replacement.
        aNewCombination[0] = checkAndHandleChar(pFontMetrics,
            pCombination.charAt(0),
            pCharReplacement,
            pCheckChar,
            pTextChunk);
        char aChar;
        for (int i = 1; i < aLength; i++) {
            aChar = pCombination.charAt(i);
            aNewCombination[i] = checkAndHandleChar(pFontMetrics, aChar, pCharReplacement, pCheckChar, pTextChunk);
            // Only a replaced mark collapses the combination, and it overwrites whatever slot 0
            // got from the parent. Example: parent 'e' with one mark the font lacks and
            // replacement '?' gives "?" plus one EMPTY_CHARACTER.
            if (aChar != aNewCombination[i]) {
                // if any replacement char is required then
                // none of the combining characters is used
                aNewCombination[0] = aNewCombination[i];
                Arrays.fill(aNewCombination, 1, aLength, EMPTY_CHARACTER);
                break;
            }
        }
        // The result always has the same length as pCombination, so position i still belongs to
        // character i of the chunk text. Both replaceTextData implementations rely on this when
        // they carry spacing and attributes over by index.
        return String.valueOf(aNewCombination);
    }

    /**
     * Normalizes the given text according to the normalization rules of {@link Normalizer.Form#NFKC}
     * and the capabilities of the given font. This does not work for all possible combinations,
     * due to limitation in the Java normalization implementation and the font.
     *
     * @param pFontMetrics the font metrics with knowledge about supported characters
     * @param pTextChunk the text chunk to be normalized
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     */
    private void normalizeText(EnhancedFontMetrics pFontMetrics, TextChunk pTextChunk,
                               Character pCharReplacement,
                               boolean pCheckChar) {
        if (pTextChunk == null) {
            return;
        }
        CharacterIterator aTextIt = pTextChunk.getIterator();
        // aLastParentChar holds the last regular character until it is known whether marks follow.
        // It is then written alone or becomes the first char of the combination.
        Character aLastParentChar = null;
        // aBuffer receives exactly one char per char of the chunk text. Parents, marks and
        // normalization slack each keep their slot, and dropped characters are written as
        // EMPTY_CHARACTER. replaceTextData then reads by the old position and only removes the
        // EMPTY_CHARACTER slots.
        StringBuilder aBuffer = new StringBuilder();
        StringBuilder aTempBuffer = null;
        String aTempString;

        aTextIt.first();
        while (aTextIt.getIndex() < aTextIt.getEndIndex()) {
            char aChar = aTextIt.current();
            if (isCombiningMark(aChar)) {
                if (aTempBuffer == null) {
                    // first combining character detected
                    aTempBuffer = new StringBuilder();
                    // Marks at the start of the text have no pending parent and form a combination
                    // on their own. Normalization and checking still run on them.
                    if (aLastParentChar != null) {
                        char aParentChar = aLastParentChar;
                        // the space placeholder is combined as regular space
                        if (aParentChar == '\uf020') {
                            // This also changes the text itself. A placeholder followed by marks
                            // ends up as a regular space even when normalization leaves the
                            // combination as it is.
                            aParentChar = ' ';
                        }
                        aTempBuffer.append(aParentChar);
                        aLastParentChar = null;
                    }
                }
                aTempBuffer.append(aChar);
            }
            else {
                // A regular character ends the combination, so the combination is normalized and
                // checked before the new character becomes the pending parent.
                if (aTempBuffer != null) {
                    // detected a regular character after combining characters
                    // flush the temporary buffer
                    aTempString = normalizeCombination(pFontMetrics, aTempBuffer.toString());
                    aBuffer.append(checkAndHandleCombination(pFontMetrics,
                        aTempString,
                        pCharReplacement,
                        pCheckChar,
                        pTextChunk));
                    aTempBuffer = null;
                }

                // A parent not followed by marks is checked and written on its own.
                if (aLastParentChar != null) {
                    // flush the current parent character
                    aBuffer.append(checkAndHandleChar(pFontMetrics,
                        aLastParentChar,
                        pCharReplacement,
                        pCheckChar,
                        pTextChunk));
                }
                // store the current character as next possible parent character
                aLastParentChar = aChar;
            }
            aTextIt.next();
        }

        // At most one of aTempBuffer and aLastParentChar holds data here. A parent moves into the
        // combination buffer once a mark follows, and the buffer is flushed before a new parent is
        // stored.
        if (aTempBuffer != null) {
            // the text ends with combining characters
            // flush the temporary buffer
            aTempString = normalizeCombination(pFontMetrics, aTempBuffer.toString());
            aBuffer.append(checkAndHandleCombination(pFontMetrics,
                aTempString,
                pCharReplacement,
                pCheckChar,
                pTextChunk));
        }

        if (aLastParentChar != null) {
            // flush the last parent character
            aBuffer.append(checkAndHandleChar(pFontMetrics,
                aLastParentChar,
                pCharReplacement,
                pCheckChar,
                pTextChunk));
        }
        // replace the text data in the text chunk
        pTextChunk.replaceTextData(aBuffer.toString());
    }

    /**
     * Tries to normalize a combination of characters and returns the normalized string.
     * If the given combination can not be normalized then the original combination string is returned.
     *
     * @param pFontMetrics the font metrics used for normalization
     * @param pCombination the combination to be normalized
     * @return the (fully) normalized string or the original combination string if no normalization could be done
     */
    private String normalizeCombination(EnhancedFontMetrics pFontMetrics, String pCombination) {
        if (pCombination == null) {
            return "";
        }
        if (pCombination.length() <= 0) {
            return pCombination;
        }
        String aNewString = Normalizer.normalize(pCombination, Normalizer.Form.NFKC);
        int aLength = aNewString.length();

        // check whether the new string is shorter than the old one
        // (otherwise no normalization is done at all)
        // and whether all characters have glyphs in the font
        if (aLength >= pCombination.length()) {
            return pCombination;
        }
        // A single glyph missing in the font rejects the whole normalized form, and the separate
        // parts are kept instead.
        for (int i = 0; i < aLength; i++) {
            if (!pFontMetrics.hasChar(aNewString.charAt(i))) {
                return pCombination;
            }
        }

        // create a string with the first normalized character followed
        // by a corresponding number of empty characters (which are not drawn)
        // followed by the remaining normalized characters
        StringBuilder aBuffer = new StringBuilder(pCombination.length());
        // add the first character
        aBuffer.append(aNewString.charAt(0));
        // add empty characters for combination characters
        int aSlackSize = pCombination.length() - aNewString.length();
        // The slack goes right after the first composed character. Example: a base plus one mark
        // composing to one char gives that char and one EMPTY_CHARACTER. Three chars normalizing
        // to two give the first char, one EMPTY_CHARACTER, then the second char.
        for (int i = 0; i < aSlackSize; i++) {
            aBuffer.append(EMPTY_CHARACTER);
        }
        // finally add the rest of the normalized string
        if (aNewString.length() > 1) {
            aBuffer.append(aNewString.substring(1));
        }
        return aBuffer.toString();
    }

    /**
     * Returns a list of text chunks that should be drawn instead of the given key text.
     * If no composed characters are found then a list with the given key text as single
     * element is returned. Composed characters are combining and/or non-spacing characters
     * that should not be drawn as single character but attached to another character.
     * <p>
     * In any case it is expected that the given text does not require any additional adjustment
     * by the caller. Each draw instruction added to the given method parameters is considered
     * as drawing in addition, e.g., for justified text. Drawing of sub-texts can shift the
     * positions of characters/glyphs, thus resulting in misplaced glyphs.
     *
     * @param pFontMetrics font metrics for the given font, used to check if a character is supported by the font
     * @param pTextChunk the text chunk to be drawn
     * @param pCharReplacement the alternative char if a character is not supported
     * @param pCheckChar true if characters and character combinations are checked for correctness
     * @return the list of text chunks to be drawn instead.
     * @throws org.apache.fop.fonts.exceptions.FontRuntimeException if a character has no glyph (only if checking is enabled)
     * and no replacement character is given or the replacement character has no glyph
     */
    public List<TextChunk> drawText(EnhancedFontMetrics pFontMetrics, TextChunk pTextChunk,
                                    Character pCharReplacement,
                                    boolean pCheckChar) {
        // Without metrics no position can be computed, so the text is returned unsplit and
        // unnormalized; a null chunk then gives an empty list.
        if (pFontMetrics == null) {
            mLog.warn("Failed to determine AWT font for a text chunk: \"" + pTextChunk + "\"");
            return wrapToList(pTextChunk);
        }
        // A null chunk yields null here, unlike the static entry points, which return an empty
        // list for null.
        if (pTextChunk == null) {
            return null;
        }

        // first try to normalize combinations if possible
        normalizeText(pFontMetrics, pTextChunk, pCharReplacement, pCheckChar);

        // The iterator must be taken after normalizeText, because that call replaces the text. The
        // EMPTY_CHARACTER slots are gone, so all indexes below, and those passed to subChunk,
        // refer to the shortened text.
        CharacterIterator aTextIt = pTextChunk.getIterator();
        List<TextChunk> aResult = new ArrayList<TextChunk>();
        char aChar;
        Character aParent = null;

        // aPosX is the pen position and advances only for regular characters. aLastPosX is where
        // the current parent starts. aLastPosIdx is the x position and aLastRangeIdx the start
        // index of the pending run of regular text.
        float aPosX = pTextChunk.getPositionX();
        float aPosY = pTextChunk.getPositionY();
        float aLastPosX = aPosX;
        float aLastPosIdx = aPosX;
        int aLastRangeIdx = aTextIt.getBeginIndex();

        aTextIt.first();
        while (aTextIt.getIndex() < aTextIt.getEndIndex()) {
            int aCharIdx = aTextIt.getIndex();
            aChar = aTextIt.current();
            if (isCombiningMark(aChar)) {
                if (aLastRangeIdx < aCharIdx) {
                    // the regular text before the combining character
                    // can be drawn directly
                    aResult.add(pTextChunk.subChunk(aLastPosIdx, aPosY, aLastRangeIdx, aCharIdx));
                    // Marks do not advance the pen, so the next run starts where the parent's
                    // advance ended.
                    aLastPosIdx = aPosX;
                }
                // The mark's own index is never part of a run; it is drawn as its own chunk or
                // dropped.
                aLastRangeIdx = aCharIdx + 1;

                // Only marks before the first regular character have no parent. Later marks in a
                // row all attach to the same parent and are each placed against it, not against
                // the previous mark.
                if (aParent == null) {
                    // no parent character
                    // the combining character is skipped with a warning
                    mLog.warn("A combining character '" + aChar + "' without parent"
                            + " regular character detected in a text chunk \"" +
                            pTextChunk + "\"");
                }
                else {
                    // parent char is available
                    // place the combining character relative to its parent
                    TextChunk aCharChunk = drawCharComponent(pFontMetrics,
                        aLastPosX,
                        aPosX,
                        aPosY,
                        aParent,
                        aChar,
                        pTextChunk,
                        aCharIdx);
                    aResult.add(aCharChunk);
                }
            }
            else {
                // regular character
                // just use the character as possible future parent (for composed glyphs)
                aParent = aChar;
                aLastPosX = aPosX;
                // get the char advance and adjust it to the text chunk info (e.g., word-/letter-spacing)
                float aCharWidth = pFontMetrics.getAdvance(aChar);
                // The parent width later used for mark placement is aPosX minus aLastPosX, so it
                // includes this width adjustment as well as the advance.
                aPosX += aCharWidth;
                // use the width + adjustments for the position of the next character
                aPosX += pTextChunk.getWidthAdjustment(aCharIdx);
            }

            aTextIt.next();
        }
        // This flushes the trailing run of regular text; if the text ends with a mark,
        // aLastRangeIdx equals the end index and nothing is added. Example: "ab", a mark, "c"
        // gives "ab" at the original x, the mark placed against 'b', and "c" after the advances
        // and adjustments of 'a' and 'b'.
        if (aLastRangeIdx < aTextIt.getEndIndex()) {
            aResult.add(pTextChunk.subChunk(aLastPosIdx, aPosY, aLastRangeIdx, aTextIt.getEndIndex()));
        }
        return aResult;
    }

    /**
     * Returns the position-offset correctly adjusted text chunk for the combination
     * {@code pFirstChar} and {@code pSecondChar}.
     *
     * @param pFontMetrics the font metrics of the text rendering font
     * @param pFirstCharPosX the x position of the first character
     * @param pSecondCharPosX the x position of the second character
     * @param pPosY the y position for both characters
     * @param pFirstChar the first character
     * @param pSecondChar the second character
     * @param pOriginalText the original text to be used for chunk creation
     * @param pTextIdx the text index where {@code pSecondChar} is located
     * @return the position-offset correctly adjusted text chunk for the given combination
     */
    public TextChunk drawCharComponent(EnhancedFontMetrics pFontMetrics,
                                       float pFirstCharPosX, float pSecondCharPosX,
                                       float pPosY,
                                       char pFirstChar, char pSecondChar,
                                       TextChunk pOriginalText, int pTextIdx) {
        // This equals the parent's advance plus its width adjustment, as computed by the caller;
        // only the UNKNOWN horizontal position uses it.
        float aFirstCharWidth = pSecondCharPosX - pFirstCharPosX;
        Rectangle2D aBBoxFirst = pFontMetrics.getBounds(pFirstChar);
        // second char is non-spacing and the text chunk width is not extended by the second char
        Rectangle2D aBBoxSecond = pFontMetrics.getBounds(pSecondChar);

        // A shift provided by the font metrics takes precedence over the combining-class rules and
        // is used as is.
        Point2D aCharPosition = pFontMetrics.getCombinationShift(pFirstChar, pSecondChar);

        double aMoveX;
        double aMoveY = 0.0;
        if (aCharPosition == null) {
            int aUniCombClass = getUnicodeCombiningClass(pSecondChar);
            double aVertShift = 0.0;

            // Example: a parent bounding box 700 units high gives a gap of 70.
            if (hasVerticalGap(aUniCombClass)) {
                // unicode combining class requires a vertical gap between
                // the two characters
                aVertShift = aBBoxFirst.getHeight() / VERTICAL_GAP_FRAGMENT;
            }
            HorizontalPosition aHorPos = getHorizontalPosition(aUniCombClass);
            aMoveX = componentPosX(aBBoxFirst, aBBoxSecond, aHorPos, aFirstCharWidth);
            VerticalPosition aVerPos = getVerticalPosition(aUniCombClass);
            aMoveY = componentPosY(aBBoxFirst, aBBoxSecond, aVerPos, aVertShift);
        }
        else {
            // get the adjustment from font metrics
            aMoveX = aCharPosition.getX();
            aMoveY = aCharPosition.getY();
        }

        if (pFontMetrics.isItalic()) {
            Float aItalicAngle = pFontMetrics.getItalicAngle();
            // Italic metrics without an angle fall back to DEFAULT_ITALIC_ANGLE, about 10 degrees.
            if (aItalicAngle == null) {
                aItalicAngle = DEFAULT_ITALIC_ANGLE;
            }

            // slant symbols for italic fonts
            double aHeightFragment = aBBoxSecond.getY() + aMoveY - aBBoxFirst.getY();
            // aHeightFragment is the distance from the top of the parent's box to the top of the
            // mark's box after the vertical move. Example with the default angle (sine about
            // 0.1736): a fragment of -500 adds about 86.8 to aMoveX, one of 500 subtracts it.
            double aPosX = Math.sin(aItalicAngle) * aHeightFragment;
            // shift the characters additionally to the left side
            // for extreme fonts even below the current first character
            aMoveX -= aPosX;
        }

        // Both offsets are relative to the parent's x position and the chunk's y position, not to
        // the pen position after the parent.
        float aPosX = (float) aMoveX + pFirstCharPosX;
        float aPosY = (float) aMoveY + pPosY;
        // The chunk covers exactly the mark's index; a StringTextChunk rounds this position to
        // whole units.
        return pOriginalText.subChunk(aPosX, aPosY, pTextIdx, pTextIdx + 1);
    }

    /**
     * Returns the horizontal offset for the right character according to the
     * alignment specification {@code pHorPos}.
     *
     * @param pFirstChar the bounding box of the left character
     * @param pSecondChar the bounding box of the right character
     * @param pHorPos the horizontal alignment specification
     * @param pCharWidth the advance of the left character
     * @return the horizontal offset for the right character
     */
    private double componentPosX(Rectangle2D pFirstChar, Rectangle2D pSecondChar,
                                 HorizontalPosition pHorPos, float pCharWidth) {
        // The base offset lines up the left edges of the two boxes, and each case shifts from
        // there. Example for CENTER: parent box x 10 width 500 and mark box x 20 width 200 give
        // -10 + 150 = 140. The mark's box then spans 160 to 360 inside the parent's 10 to 510.
        double aPosX = pFirstChar.getX() - pSecondChar.getX();
        switch (pHorPos) {
            case FULL_LEFT:
                aPosX -= pSecondChar.getWidth();
                break;
            case SLIGHTLY_LEFT:
                aPosX += pFirstChar.getWidth() * 0.15 - pSecondChar.getWidth();
                break;
            case CENTER:
                aPosX += (pFirstChar.getWidth() - pSecondChar.getWidth()) / 2;
                break;
            case SLIGHTLY_RIGHT:
                aPosX += pFirstChar.getWidth() * 0.85;
                break;
            case FULL_RIGHT:
                aPosX += pFirstChar.getWidth();
                break;
            case FIXED_LEFT:
                aPosX += pSecondChar.getX();
                break;
            case FIXED_RIGHT:
                aPosX += pFirstChar.getWidth() - pSecondChar.getX() - pSecondChar.getWidth();
                break;
            case UNKNOWN:
                // UNKNOWN discards the box alignment and puts the mark at the parent's advance, as
                // if it were a following spacing character.
                aPosX = pCharWidth;
        }
        return aPosX;
    }

    /**
     * Returns the vertical offset for the right character according to the
     * alignment specification {@code pVerPos}.
     *
     * @param pFirstChar the bounding box of the top character
     * @param pSecondChar the bounding box of the bottom character
     * @param pVerPos the vertical alignment specification
     * @param pGap the vertical gap to be used between the characters
     * @return the vertical offset for the right character
     */
    private double componentPosY(Rectangle2D pFirstChar, Rectangle2D pSecondChar,
                                 VerticalPosition pVerPos, double pGap) {
        // The base offset lines up the tops of the two boxes. Example for ABOVE: parent box y -700
        // height 700, mark box y -600 height 100 and gap 70 give -100 - 100 - 70 = -270. The
        // mark's box then runs from -870 to -770, 70 units before the parent's box starts at -700.
        double aPosY = pFirstChar.getY() - pSecondChar.getY();
        // pGap only affects ABOVE, TOP, BOTTOM and BELOW; CENTER, FIXED and UNKNOWN ignore it.
        switch (pVerPos) {
            case ABOVE:
                aPosY -= pSecondChar.getHeight() + pGap;
                break;
            case TOP:
                aPosY += pFirstChar.getHeight() * 0.15 - pSecondChar.getHeight() - pGap;
                break;
            case CENTER:
                aPosY += (pFirstChar.getHeight() - pSecondChar.getHeight()) / 2;
                break;
            case BOTTOM:
                aPosY += pFirstChar.getHeight() * 0.85 + pGap;
                break;
            case BELOW:
                aPosY += pFirstChar.getHeight() + pGap;
                break;
            case FIXED:
                aPosY += pFirstChar.getHeight() + pSecondChar.getY();
                break;
            case UNKNOWN:
                // UNKNOWN keeps the mark on the chunk's y position, without vertical offset.
                aPosY = 0;
                break;
        }
        return aPosY;
    }

    /**
     * Returns the unicode combining class of {@code pChar}.
     *
     * @param pChar the character which combining class should be returned
     * @return the combining class of {@code pChar}
     */
    protected int getUnicodeCombiningClass(char pChar) {
        return UnicodeCombiningClass.getClassValue(pChar);
    }

    /**
     * Returns the horizontal position for a combining characters.<br>
     * The position specifies the horizontal position of the <i>second</i> character.
     *
     * @param pCombiningClass the unicode combining class of the character
     * @return the horizontal position for a combining characters
     */
    protected HorizontalPosition getHorizontalPosition(int pCombiningClass) {
        HorizontalPosition aResult = HorizontalPosition.UNKNOWN;

        // getVerticalPosition uses the same range and the same class lists. A class added here
        // needs a matching entry there, or one axis is placed as UNKNOWN.
        if (10 <= pCombiningClass && pCombiningClass <= 36) {
            // ccc 10 - 36 are handled as ccc 84, 91
            aResult = HorizontalPosition.FIXED_RIGHT;
        }
        else {
            switch (pCombiningClass) {

                // centered on the parent character
                case 1:
                    aResult = HorizontalPosition.CENTER;
                    break;

                // fixed horizontal position
                case 84:
                case 91:
                case 103:
                case 107:
                case 118:
                case 122:
                case 129:
                case 130:
                case 132:
                    aResult = HorizontalPosition.FIXED_RIGHT;
                    break;

                case 200:
                    aResult = HorizontalPosition.SLIGHTLY_LEFT;
                    break;
                case 202:
                    aResult = HorizontalPosition.CENTER;
                    break;
                case 208:
                    aResult = HorizontalPosition.FULL_LEFT;
                    break;
                case 210:
                    aResult = HorizontalPosition.FULL_RIGHT;
                    break;
                case 214:
                    aResult = HorizontalPosition.CENTER;
                    break;

                case 204:
                    aResult = HorizontalPosition.SLIGHTLY_RIGHT;
                    break;
                case 212:
                    aResult = HorizontalPosition.SLIGHTLY_LEFT;
                    break;
                case 216:
                    aResult = HorizontalPosition.SLIGHTLY_RIGHT;
                    break;
                case 218:
                    aResult = HorizontalPosition.SLIGHTLY_LEFT;
                    break;
                case 220:
                    aResult = HorizontalPosition.CENTER;
                    break;
                case 222:
                    aResult = HorizontalPosition.SLIGHTLY_RIGHT;
                    break;
                case 224:
                    aResult = HorizontalPosition.FULL_LEFT;
                    break;
                case 226:
                    aResult = HorizontalPosition.FULL_RIGHT;
                    break;
                case 228:
                    aResult = HorizontalPosition.SLIGHTLY_LEFT;
                    break;
                case 230:
                    aResult = HorizontalPosition.CENTER;
                    break;
                case 232:
                    aResult = HorizontalPosition.SLIGHTLY_RIGHT;
                    break;

                // Every unlisted class, including 0, gives UNKNOWN, so such a mark is drawn at the
                // parent's advance.
                default:
                    aResult = HorizontalPosition.UNKNOWN;
                    break;
            }
        }
        return aResult;
    }

    /**
     * Returns the vertical position for a combining characters.<br>
     * The position specifies the vertical position of the <i>second</i> character.
     *
     * @param pCombiningClass the unicode combining class of the character
     * @return the vertical position for a combining characters
     */
    protected VerticalPosition getVerticalPosition(int pCombiningClass) {
        VerticalPosition aResult = VerticalPosition.UNKNOWN;

        if (10 <= pCombiningClass && pCombiningClass <= 36) {
            // ccc 10 - 36 are handled as ccc 84, 91
            aResult = VerticalPosition.FIXED;
        }
        else {
            switch (pCombiningClass) {

                // centered on the parent character
                case 1:
                    aResult = VerticalPosition.CENTER;
                    break;

                // fixed vertical position
                case 84:
                case 91:
                case 103:
                case 107:
                case 118:
                case 122:
                case 129:
                case 130:
                case 132:
                    aResult = VerticalPosition.FIXED;
                    break;

                case 200:
                    aResult = VerticalPosition.BOTTOM;
                    break;
                case 202:
                    aResult = VerticalPosition.BELOW;
                    break;
                case 208:
                    aResult = VerticalPosition.CENTER;
                    break;
                case 210:
                    aResult = VerticalPosition.CENTER;
                    break;
                case 214:
                    aResult = VerticalPosition.ABOVE;
                    break;

                case 204:
                    aResult = VerticalPosition.BOTTOM;
                    break;
                case 212:
                    aResult = VerticalPosition.TOP;
                    break;
                case 216:
                    aResult = VerticalPosition.TOP;
                    break;
                case 218:
                    aResult = VerticalPosition.BOTTOM;
                    break;
                case 220:
                    aResult = VerticalPosition.BELOW;
                    break;
                case 222:
                    aResult = VerticalPosition.BOTTOM;
                    break;
                case 224:
                    aResult = VerticalPosition.CENTER;
                    break;
                case 226:
                    aResult = VerticalPosition.CENTER;
                    break;
                case 228:
                    aResult = VerticalPosition.TOP;
                    break;
                case 230:
                    aResult = VerticalPosition.ABOVE;
                    break;
                case 232:
                    aResult = VerticalPosition.TOP;
                    break;

                default:
                    aResult = VerticalPosition.UNKNOWN;
                    break;
            }
        }
        return aResult;
    }

    /**
     * Returns whether a standard vertical gap should be included for the glyph position.
     *
     * @param pCombiningClass the unicode combining class of the character
     * @return {@code true} if a padding before drawing should be included; {@code false} otherwise
     */
    protected boolean hasVerticalGap(int pCombiningClass) {
        // default padding is required for ccc 10 - 132 and 218 - 232
        if ((10 <= pCombiningClass && pCombiningClass <= 132)
                || (218 <= pCombiningClass && pCombiningClass <= 232)) {
            // Classes 200 to 216 fall outside both ranges. Class 214, for example, is placed ABOVE
            // with no gap and so sits directly against the parent's box.
            return true;
        }
        return false;
    }

    /**
     * Helper enum specifying a horizontal position.
     */
    protected enum HorizontalPosition {
        /**
         * Horizontally aligning the characters so that the second character
         * ends at the left border of the first one.
         */
        FULL_LEFT,
        /**
         * Horizontally aligning the characters so that the second character
         * ends slightly right of the left border of the first character.
         */
        SLIGHTLY_LEFT,
        /**
         * Horizontally centering the second character.
         */
        CENTER,
        /**
         * Horizontally aligning the characters so that the second character
         * starts near to the right border of the first character.
         */
        SLIGHTLY_RIGHT,
        /**
         * Horizontally aligning the characters so that the second character
         * starts at the right border of the first character.
         */
        FULL_RIGHT,
        /**
         * Horizontally aligning the characters so that the second character
         * starts at the left border of the first character.
         */
        FIXED_LEFT,
        /**
         * Horizontally aligning the characters so that the second character
         * starts from the second character's left border to the first
         * character's right border.
         */
        FIXED_RIGHT,
        /**
         * The horizontal position is unknown so the character is placed
         * at the advance of the first character.
         */
        UNKNOWN
    }

    /**
     * Helper enum defining a vertical position.
     */
    protected enum VerticalPosition {
        /**
         * Vertically aligning the characters so that the second character
         * ends at the top of the first one.
         */
        ABOVE,
        /**
         * Vertically aligning the characters so that the second character
         * ends near the top of the first character.
         */
        TOP,
        /**
         * Vertically centering the second character.
         */
        CENTER,
        /**
         * Vertically aligning the characters so that the second character
         * starts near to the bottom of the first character.
         */
        BOTTOM,
        /**
         * Vertically aligning the characters so that the second character
         * starts below the bottom of the first character.
         */
        BELOW,
        /**
         * Vertically aligning the characters according to predefined logic.
         */
        FIXED,
        /**
         * The vertical position is unknown so the character is placed
         * without vertical offset.
         */
        UNKNOWN
    }

    /**
     * Abstract class containing data which should be drawn.
     * <p>
     * The {@code TextChunk} wraps the real data required for drawing depending on the implementation.
     * In addition, it is possible to extract a sub-chunk that simplifies the drawing of each glyph separately.
     * Additionally, small adjustments are supported by the {@link #getWidthAdjustment(int)} method.
     */
    public abstract static class TextChunk {

        /**
         * The x position (float) for drawing this text chunk.
         */
        private float mPosX = 0.0f;
        /**
         * The y position (float) for drawing this text chunk.
         */
        private float mPosY = 0.0f;

        /**
         * Returns a sub chunk for the given text range [{@code pStartIndex}, {@code pEndIndex}[.
         *
         * @param pPosX the x position for the sub-chunk
         * @param pPosY the y position for the sub-chunk
         * @param pStartIndex the start index of the text range for the sub chunk (inclusive)
         * @param pEndIndex the end index of the text range for the sub chunk (exclusive)
         * @return the created sub chunk
         */
        protected abstract TextChunk subChunk(float pPosX, float pPosY, int pStartIndex,
                                              int pEndIndex);

        /**
         * Returns the {@link CharacterIterator} containing the text of this text chunk.
         *
         * @return the {@link CharacterIterator} contains the text of this text chunk
         */
        protected abstract CharacterIterator getIterator();

        /**
         * Returns the character sequence containing the text of this text chunk.
         *
         * @return the character sequence containing the text of this text chunk
         */
        protected abstract CharSequence getSequence();

        /**
         * Returns the width adjustment for the character located at {@code pIndex}.
         * This method should account for features like e.g. letter and word spacing.
         *
         * @param pIndex the index of the character which adjustment should be returned
         * @return the width adjustment for the character located at {@code pIndex}
         */
        protected abstract float getWidthAdjustment(int pIndex);

        /**
         * Replaces the text data with {@code pNewText}. Depending on the implementation,
         * this may also change the defined character or text ranges.
         *
         * @param pNewText the new text data
         */
        protected abstract void replaceTextData(String pNewText);

        /**
         * Creates a new {@code TextChunk} instance at the given position.
         *
         * @param pPosX the x position of the text chunk
         * @param pPosY the y position of the text chunk
         */
        protected TextChunk(float pPosX, float pPosY) {
            // Positions are fixed for the lifetime of a chunk; only the text changes, through
            // replaceTextData.
            mPosX = pPosX;
            mPosY = pPosY;
        }

        /**
         * Returns the x position of the text chunk.
         *
         * @return the x position of the text chunk
         */
        public float getPositionX() {
            return mPosX;
        }

        /**
         * Returns the y position of the text chunk.
         *
         * @return the y position of the text chunk
         */
        public float getPositionY() {
            return mPosY;
        }

        /**
         * Wraps this text chunk to a single element list.
         *
         * @return the list with this text chunk as single entry
         */
        public List<TextChunk> asList() {
            List<TextChunk> aList = new ArrayList<TextChunk>(1);
            aList.add(this);
            return aList;
        }
    }

    /**
     * A general text chunk implementation where the text is provided as {@link String}
     * and {@link CharacterIterator}.
     * <p>
     * The complete text is stored as string. In addition letter- and word spacings are
     * considered for adjustment. There is also support for additional spacing between
     * specific characters.
     */
    public static class StringTextChunk extends TextChunk {

        /**
         * The text to be drawn.
         */
        private String mText = null;
        /**
         * The letter spacing.
         */
        private int mLetterSpacing = 0;
        /**
         * The word spacing.
         */
        private int mWordSpacing = 0;
        /**
         * The coordinate adjustments between individual characters.
         */
        private int[] mDX = null;

        /**
         * Creates a new string based text chunk with the given data.
         *
         * @param pText the text to be drawn
         * @param pPosX the x position where the text should be drawn
         * @param pPosY the y position where the text should be drawn
         * @param pLetterSpacing the letter spacing to be used for the text
         * @param pWordSpacing the word spacing to be used for the text
         * @param pDX the char-to-char-spacing to be used for the text
         */
        public StringTextChunk(String pText, int pPosX, int pPosY, int pLetterSpacing,
                               int pWordSpacing, int[] pDX) {
            // pDX is stored without copying, so the chunk shares the caller's array until
            // replaceTextData builds a new one.
            super(pPosX, pPosY);
            mText = pText;
            mLetterSpacing = pLetterSpacing;
            mWordSpacing = pWordSpacing;
            mDX = pDX;
        }

        /**
         * Returns the text to be drawn.
         *
         * @return the text to be drawn
         */
        public String getText() {
            return mText;
        }

        /**
         * Returns the letter spacing of the text chunk.
         *
         * @return the letter spacing of the text chunk
         */
        public int getLetterSpacing() {
            return mLetterSpacing;
        }

        /**
         * Returns the word spacing of the text chunk.
         *
         * @return the word spacing of the text chunk
         */
        public int getWordSpacing() {
            return mWordSpacing;
        }

        /**
         * Returns the char-to-char spacing of the text chunk.
         *
         * @return the char-to-char spacing of the text chunk
         */
        public int[] getDX() {
            return mDX;
        }

        /**
         * Returns a sub range of the given char-to-char spacing definition.
         *
         * @param pDX the original char-to-char spacing
         * @param pStartIndex the start index of the text for creating the sub-spacing
         * @param pEndIndex the end index of the text for creating the sub-spacing
         * @return the char-to-char spacing describing the spacing for the text between {@code start} and {@code end}
         */
        private int[] getSubDX(int[] pDX, int pStartIndex, int pEndIndex) {
            if (pDX == null) {
                return null;
            }
            // Null and empty arrays both give null, which the sub chunk's getWidthAdjustment
            // treats as all zero.
            if (pDX.length == 0) {
                return null;
            }
            // A start index beyond the dx array yields a one-element array holding dx[0], not the
            // value at that index.
            if (pStartIndex >= pDX.length) {
                return new int[] {
                    pDX[0]
                };
            }
            // The end is clamped to the array. Example: dx of length 3 and range [1, 5) gives
            // entries 1 and 2.
            int aFinalIndex = pEndIndex < pDX.length ? pEndIndex : pDX.length;
            return Arrays.copyOfRange(pDX, pStartIndex, aFinalIndex);
        }

        /**
         * Returns the sub chunk of this instance for the text range between [start and end[.
         *
         * @param pPosX the x position for the sub chunk
         * @param pPosY the y position for the sub chunk
         * @param pStartIndex the start index of the sub chunk (inclusive)
         * @param pEndIndex the end index of the sub chunk (exclusive)
         * @return the sub chunk created according to the given text range
         */
        @Override
        protected TextChunk subChunk(float pPosX, float pPosY, int pStartIndex, int pEndIndex) {
            String aSubString = mText.substring(pStartIndex, pEndIndex);
            int[] aSubDX = getSubDX(mDX, pStartIndex, pEndIndex);
            // Positions are rounded because the constructor takes ints. Example: 140.6 becomes
            // 141. Letter and word spacing are carried over unchanged.
            return new StringTextChunk(aSubString,
                Math.round(pPosX),
                Math.round(pPosY),
                mLetterSpacing,
                mWordSpacing,
                aSubDX);
        }

        /**
         * Returns the {@link CharacterIterator} of the text data.
         *
         * @return the {@link CharacterIterator} of the text data
         */
        @Override
        protected CharacterIterator getIterator() {
            return new StringCharacterIterator(mText);
        }

        /**
         * Returns the character sequence of the text data.
         *
         * @return the character sequence of the text data
         */
        @Override
        protected CharSequence getSequence() {
            return mText;
        }

        /**
         * Returns the character-to-character spacing adjustment.
         *
         * @param pIndex the index of the character to be adjusted
         * @return the character-to-character spacing adjustment at position {@code pIndex}
         */
        private int getDX(int pIndex) {
            // A null array and indexes outside the array both give 0.
            return mDX == null ? 0 : pIndex >= 0 && pIndex < mDX.length ? mDX[pIndex] : 0;
        }

        /**
         * Returns the complete width adjustment of the character at index {@code pIndex}.
         * The adjustment is composed of letter-, word and char-to-char-spacing.
         *
         * @param pIndex the index of the character to be adjusted
         * @return the complete width adjustment of the character at index {@code pIndex}
         */
        @Override
        protected float getWidthAdjustment(int pIndex) {
            char aChar = mText.charAt(pIndex);
            // regular and non-breaking spaces use the word spacing
            boolean aIsSpace = (aChar == ' ' || aChar == '\u00a0');

            // Regular and non-breaking spaces get word spacing instead of letter spacing, never
            // both. Example: letter spacing 2, word spacing 5 and dx 1 give 6 for a space and 3
            // for any other character.
            int aLetterSpacing = aIsSpace ? mWordSpacing : mLetterSpacing;
            int aDX = mDX == null ? 0 : pIndex < mDX.length ? mDX[pIndex] : 0;
            return aLetterSpacing + aDX;
        }

        /**
         * Returns the text data as string.
         *
         * @return the text data of this text chunk
         */
        @Override
        public String toString() {
            return mText;
        }

        /**
         * Replaces the text data with the given new text. Empty characters
         * are removed and the coordinate adjustments are also removed or adjusted.
         *
         * @param pNewText the new text which may contain empty characters
         */
        @Override
        protected void replaceTextData(String pNewText) {
            StringBuilder aTextData = new StringBuilder(pNewText.length());
            List<Integer> aTextDeltas = new ArrayList<Integer>(pNewText.length());
            char aChar;
            for (int i = 0; i < pNewText.length(); i++) {
                aChar = pNewText.charAt(i);
                if (aChar != EMPTY_CHARACTER) {
                    aTextData.append(aChar);
                    // getDX(i) reads the old spacing array at the old position, which only lines
                    // up because the new text keeps one slot per old character. Example: text "a",
                    // empty char, "b" with dx [1, 2, 3] becomes "ab" with dx [1, 3].
                    aTextDeltas.add(getDX(i));
                }
            }
            mText = aTextData.toString();
            // mDX is always rebuilt with one entry per remaining character, even if it was null
            // before; absent entries become 0.
            mDX = new int[aTextDeltas.size()];
            for (int i = 0; i < mDX.length; i++) {
                mDX[i] = aTextDeltas.get(i);
            }
        }
    }

    /**
     * A text chunk with attributed text that can be drawn using the AWT text rendering.
     * <p>
     * This implementation does not support e. g. letter spacing; the width adjustment
     * is always {@code 0}.
     * <p>
     * In addition, it is required that the font attribute is set for the text.
     */
    public static class AttributedTextChunk extends TextChunk {

        /**
         * The attributed text.
         */
        private AttributedString mText = null;
        /**
         * The font used for drawing the attributed text.
         */
        private Font mFont = null;

        /**
         * Creates a new attribute chunk that draws the given attributed text
         * at position {@code x,y}.
         * <p>
         * The font must be set before to the attributed text.
         *
         * @param pText the attributed text
         * @param pPosX the x position of the text
         * @param pPosY the y position of the text
         */
        public AttributedTextChunk(AttributedString pText, float pPosX, float pPosY) {
            super(pPosX, pPosY);
            mText = pText;
            // The font is read at the iterator's first position; mFont is null if the first
            // character has no FONT attribute.
            mFont = (Font)pText.getIterator().getAttribute(TextAttribute.FONT);
        }

        /**
         * Returns the attributed string that should be drawn.
         *
         * @return the attributed string
         */
        public AttributedString getText() {
            return mText;
        }

        /**
         * Returns the font instance used for drawing this text.
         *
         * @return the font used for drawing the text
         */
        public Font getFont() {
            return mFont;
        }

        /**
         * Returns the sub chunk of this instance for the text range between [start and end[.
         * The font of this chunk is set for the whole sub chunk.
         *
         * @param pPosX the x position of the sub chunk
         * @param pPosY the y position of the sub chunk
         * @param pStartIndex the start index of the sub chunk
         * @param pEndIndex the end index of the sub chunk (exclusive)
         * @return the sub chunk created according to the given text range
         */
        @Override
        protected TextChunk subChunk(float pPosX, float pPosY, int pStartIndex, int pEndIndex) {
            AttributedString aNewText = new AttributedString(mText.getIterator(),
                    pStartIndex,
                    pEndIndex);
            // The whole sub chunk gets this chunk's font, replacing any other font copied from the
            // range. AttributedString rejects attributes on an empty string, so the range must not
            // be empty; drawText and drawCharComponent only pass non-empty ranges.
            aNewText.addAttribute(TextAttribute.FONT, mFont);
            return new AttributedTextChunk(aNewText, pPosX, pPosY);
        }

        /**
         * Returns the {@link CharacterIterator} of the text data.
         *
         * @return the {@link CharacterIterator} of the text data
         */
        @Override
        protected CharacterIterator getIterator() {
            return mText.getIterator();
        }

        /**
         * Returns the character sequence of the text data.
         *
         * @return the character sequence of the text data
         */
        @Override
        protected CharSequence getSequence() {
            return toString();
        }

        /**
         * Returns the width adjustment.
         *
         * This implementation returns {@code 0}.
         *
         * @param pIndex is ignored
         * @return always {@code 0}
         */
        @Override
        protected float getWidthAdjustment(int pIndex) {
            return 0f;
        }

        /**
         * Returns the text as string.
         *
         * @return the text as string
         */
        @Override
        public String toString() {
            StringBuilder aBuffer = new StringBuilder();
            CharacterIterator aTextIt = mText.getIterator();
            aTextIt.first();
            while (aTextIt.getIndex() < aTextIt.getEndIndex()) {
                aBuffer.append(aTextIt.current());
                aTextIt.next();
            }
            return aBuffer.toString();
        }

        /**
         * Replaces the attributed text data with the given new text.
         * Empty characters are removed and the attributes are removed
         * respectively.
         *
         * @param pNewText the new text data which may contain empty characters
         */
        @Override
        protected void replaceTextData(String pNewText) {
            StringBuilder aTextData = new StringBuilder(pNewText.length());
            List<Map<AttributedCharacterIterator.Attribute, Object>> aTextAttribs =
                new ArrayList<Map<AttributedCharacterIterator.Attribute, Object>>(pNewText.length());
            AttributedCharacterIterator aTextIt = mText.getIterator();
            char aChar;
            aTextIt.first();
            while (aTextIt.getIndex() < aTextIt.getEndIndex()) {
                int aIndex = aTextIt.getIndex();
                // pNewText is indexed with the position in the old text, so it must be at least as
                // long as the old text. normalizeText produces a string of exactly that length.
                aChar = pNewText.charAt(aIndex);
                if (aChar != EMPTY_CHARACTER) {
                    aTextData.append(aChar);
                    // Each kept character takes the attributes from its old position. Slot 0 of a
                    // combination sits at the parent's position, so a composed character keeps the
                    // attributes of its parent.
                    aTextAttribs.add(aTextIt.getAttributes());
                }
                aTextIt.next();
            }
            // If every character was removed, the new text is empty and the loop below sets no
            // attributes.
            mText = new AttributedString(aTextData.toString());
            // restore the attributes of each remaining character
            for (int i = 0; i < aTextAttribs.size(); i++) {
                // Attributes are reapplied one character at a time, so equal neighbouring
                // attributes end up set per character rather than as one range.
                mText.addAttributes(aTextAttribs.get(i), i, i + 1);
            }
        }
    }
}

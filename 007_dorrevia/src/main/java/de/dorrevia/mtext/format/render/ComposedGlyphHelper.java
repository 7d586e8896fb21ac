/*
 * Splits a run of text into separately positioned pieces so that each combining mark is drawn at a
 * computed offset above, below, inside or beside its base character. The static drawText overloads
 * only act when the chunk contains a combining mark. In that case they obtain font metrics and
 * hand over to the shared instance. That instance first rewrites the chunk in place: normalizeText
 * precomposes what the font can show and substitutes missing characters, padding with
 * EMPTY_CHARACTER so indices stay aligned, and replaceTextData strips the padding. It then walks
 * the rewritten text, accumulating advances. Runs of regular characters become sub-chunks at their
 * pen position, and each mark becomes a one-character sub-chunk placed by drawCharComponent.
 */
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
 * Holds no mutable state, so the single INSTANCE is shared. The protected class and position
 * mapping methods are the points a subclass can override to change placement.
 */
public class ComposedGlyphHelper {
    /**
     * Add a gap to a vertical position of a diacritic (scaled dependent on main character)
     */
    private final static double VERTICAL_GAP_FRAGMENT = 10.0;
    
    /**
     * A default angle for fonts with italic style
     */
    private final static float DEFAULT_ITALIC_ANGLE = 0.17453294f;
    
    /**
     * Placeholder written where characters are merged or collapsed, so a rewritten string keeps
     * its original length. checkAndHandleChar passes it through unchanged, and replaceTextData
     * removes it while keeping the dx values or attributes of the surviving positions.
     */
    private final static char EMPTY_CHARACTER = 0;
    
    private final static Log mLog = LogFactory.getLog(ComposedGlyphHelper.class);
    
    /**
     * Both static drawText overloads delegate to this instance, so the protected hooks of this
     * class are the ones they use.
     */
    public final static ComposedGlyphHelper INSTANCE = new ComposedGlyphHelper();

    /**
     * Draw a List of glyphs considering composed letters and combining characters<br>
     * <b>Note:</b> 
     * If a text does not contain any combining characters the List containing the
     * original TextChunk will be provided 
     * @param fontWrapper Used for font adjustments
     * @param textChunk Text data
     * @param replacementChar Replacement for characters missing in the chosen font
     * @param checkChars Indicates if each character have to be contained in font,
     * if <code>false</code> adjustments will be disabled 
     * @param fontInfos A list of font informations
     * @return List of TextChunk instances with separately positioned combining characters
     */
    public static List<TextChunk> drawText(Font fontWrapper, TextChunk textChunk, Character replacementChar, boolean checkChars, FontInfoContainer fontInfos) {
        // A chunk without any combining mark is returned untouched. On this path no normalization
        // happens, and no missing-character check or replacement is done even when checkChars is
        // true.
        if (containsComposedGlyphs(textChunk)) {
            EnhancedFontMetrics fontMetrics = FontAdapterHelper.getEnhancedFontMetrics(fontWrapper, fontInfos, true);
            return INSTANCE.drawText(fontMetrics, textChunk, replacementChar, checkChars);
        }
        else
            return wrapToList(textChunk);
    }

    /**
     * Draw a List of characters considering composed letters and combining characters<br>
     * <b>Note:</b> 
     * If a text does not contain any combining characters the List containing the
     * original TextChunk will be provided
     * @param fontWrapper Used for font adjustments
     * @param textChunk Text data
     * @param replacementChar Replacement for characters missing in the chosen font
     * @param checkChars Indicates if each character have to be contained in font,
     * if <code>false</code> adjustments will be disabled 
     * @param fontInfos A list of font informations
     * @return List of TextChunk instances with separately positioned combining characters
     */
    public static List<TextChunk> drawText(org.apache.fop.fonts.Font fontWrapper, TextChunk textChunk, Character replacementChar, boolean checkChars, FontInfoContainer fontInfos) {
        // Same flow as the AWT overload; only the way the enhanced metrics are obtained differs.
        if (containsComposedGlyphs(textChunk)) {
            EnhancedFontMetrics fontMetrics = FontAdapterHelper.getEnhancedFontMetrics(fontWrapper, fontInfos);
            return INSTANCE.drawText(fontMetrics, textChunk, replacementChar, checkChars);
        }
        else
            return wrapToList(textChunk);
    }

    /**
     * Scans from the first character and stops at the first combining mark. A null chunk, or one
     * with no mark, yields false.
     */
    private static boolean containsComposedGlyphs(TextChunk textChunk) {
        if (textChunk != null) {
            CharacterIterator iter = textChunk.getIterator();
            int endOfChunk = iter.getEndIndex();
            char units = iter.first();
            while (iter.getIndex() < endOfChunk) {
                if (isCombiningMark(units))
                    return true;
                units = iter.next();
            }
        }
        return false;
    }
    
    /**
     * A null chunk gives an empty list rather than null; otherwise the result is a fresh
     * single-element list holding the same chunk.
     */
    private static List<TextChunk> wrapToList(TextChunk textChunk) {
        return textChunk == null ? new ArrayList<TextChunk>(0) : textChunk.asList();
    }

    /**
     * Both the scan and the layout loop decide between mark and regular character only through
     * this method.
     */
    public static boolean isCombiningMark(char char_) {
        return UnicodeCombiningClass.isCombiningMark(char_);
    }

    /**
     * Protected, so further instances come only from subclasses; the static entry points always
     * use INSTANCE.
     */
    protected ComposedGlyphHelper() {
        
    }
    
    private char checkAndHandleChar(EnhancedFontMetrics fontMetrics, char char_, Character replacementChar, boolean checkChars, TextChunk textChunk) {
        if ((char_ == EMPTY_CHARACTER) || (char_ == '\uf020')) {
            return char_;
        }
        else if (!fontMetrics.hasChar(char_) && checkChars) {
            Character helper = FontUtil.getReplacementCharacter(char_, replacementChar, 0, new FontUtil.CharProvider[] { fontMetrics });
            if (helper == null) {
                throw FontRuntimeException.missingCharacterOnly(fontMetrics.getFontName(), char_, textChunk.toString());
            }
            else {
                char helperChar = helper;
                if (fontMetrics.hasChar(helperChar)) 
                    return helperChar;
                else
                    throw FontRuntimeException.missingReplacementCharacter(fontMetrics.getFontName(), char_, helperChar, textChunk.toString());
            }
        }
        else {
            return char_;
        }
    }
    
    /**
     * Applies checkAndHandleChar to a base-plus-marks string while keeping its length. Null gives
     * null, and an empty string is returned as is. The first position is handled on its own. If
     * any later position is replaced, the replacement moves to position 0 and every later position
     * becomes EMPTY_CHARACTER. For example, base 'a' plus a missing mark with replacement '?'
     * gives '?' then one EMPTY_CHARACTER, not "a?".
     */
    private String checkAndHandleCombination(EnhancedFontMetrics fontMetrics, String combination, Character replacementChar, boolean checkChars, TextChunk textChunk) {
        if (combination == null) {
            return null;
        }
        
        int len = combination.length();
        if (len <= 0) {
            return combination;
        }
        
        char[] returnChars = new char[len];
        returnChars[0] = checkAndHandleChar(fontMetrics, combination.charAt(0), replacementChar, checkChars, textChunk);
        
        for (int i = 1; i < len; i++) {
            char char_ = combination.charAt(i);
            returnChars[i] = checkAndHandleChar(fontMetrics, char_, replacementChar, checkChars, textChunk);
            
            // if a character was replaced, the combination collapses to the replacement
            if (char_ != returnChars[i]) {
                // Collapsing by fill rather than by shortening keeps the indices seen by
                // replaceTextData aligned with the original text.
                returnChars[0] = returnChars[i];
                Arrays.fill(returnChars, 1, len, EMPTY_CHARACTER);
                break;
            }
        }
        
        return String.valueOf(returnChars);
    }

    /**
     * Normalize valid combinations <br>
     * <b>Note:</b> In case of redundant char positioning or invalid composed characters
     * the text of the selected text chunk will not be modified.
     */
    private void normalizeText(EnhancedFontMetrics fontMetrics, TextChunk textChunk, Character replacementChar, boolean checkChars) {
        if (textChunk == null) {
            return;
        }
        
        // Builds a rewritten copy of the same length. Each regular character is held back in
        // lastRegularChar until it is known whether marks follow; if they do, it becomes the base
        // of the combination instead of being emitted alone. Example: for "ab", then a mark, then
        // "c", 'a' is emitted when 'b' arrives. 'b' plus the mark are collected, that combination
        // is flushed when 'c' arrives, and 'c' is emitted after the loop.
        CharacterIterator iter = textChunk.getIterator();
        Character lastRegularChar = null;
        StringBuilder builder = new StringBuilder();
        StringBuilder combinationBuilder = null;
        for (char curChar = iter.first(); iter.getIndex() < iter.getEndIndex(); curChar = iter.next()) {
            // if currentChar isn't a combining mark...
            if (!isCombiningMark(curChar)) {
                // ...and there are combining marks until now...
                if (combinationBuilder != null) { 
                    String combination = normalizeCombination(fontMetrics, combinationBuilder.toString());
                    builder.append(checkAndHandleCombination(fontMetrics, combination, replacementChar, checkChars, textChunk));
                    combinationBuilder = null;
                }

                // ...then add last regular char to the return value
                if (lastRegularChar != null)
                    builder.append(checkAndHandleChar(fontMetrics, lastRegularChar.charValue(), replacementChar, checkChars, textChunk));
                
                lastRegularChar = curChar;
            }
            else {    
                // prepare a new combination
                if (combinationBuilder == null) {
                    combinationBuilder = new StringBuilder();
                    
                    // A mark at the very start of the text has no pending base, so its combination
                    // begins with the mark itself. Later marks either extend an open combination
                    // or follow a held regular character.
                    if (lastRegularChar != null) {
                        char replacementBaseChar;
                        if (lastRegularChar == '\uf020')
                            replacementBaseChar = ' ';
                        else
                            replacementBaseChar = lastRegularChar;
                        combinationBuilder.append(replacementBaseChar);
                        lastRegularChar = null;
                    }
                }
                
                combinationBuilder.append(curChar);
            }
        }
        
        // if input text ends with combining char(s)
        if (combinationBuilder != null) { 
            // Marks that end the text are flushed here. The order relative to the pending
            // character below does not matter, since at most one of the two buffers can be
            // non-empty at this point.
            String combination = normalizeCombination(fontMetrics, combinationBuilder.toString());
            builder.append(checkAndHandleCombination(fontMetrics, combination, replacementChar, checkChars, textChunk));
        }
        
        // ...then add last regular char to the return value
        if (lastRegularChar != null)
            builder.append(checkAndHandleChar(fontMetrics, lastRegularChar, replacementChar, checkChars, textChunk));

        // The handed-over text has the original length, with EMPTY_CHARACTER wherever characters
        // were merged; the chunk implementation drops those positions.
        textChunk.replaceTextData(builder.toString());
    }
    
    /**
     * Replaces a base-plus-marks string by its NFKC form only when that form is shorter and every
     * resulting character exists in the font; otherwise the original is returned. Padding keeps
     * the length equal to the input. Example: 'e' followed by U+0301 normalizes to 'é'. If the
     * font has 'é', the result is 'é' plus one EMPTY_CHARACTER, and the mark vanishes from the
     * text once the padding is stripped.
     */
    private String normalizeCombination(EnhancedFontMetrics fontMetrics, String origin) {
        if (origin == null) {
            return "";
        }
        else if (origin.length() <= 0) {
            return origin;
        }
        else {
            String target = Normalizer.normalize(origin, Normalizer.Form.NFKC);
            
            // If combination is really a combination
            int targetLen = target.length();
            // An equal or longer NFKC result means nothing was composed, so the marks stay for
            // separate positioning.
            if (targetLen >= origin.length()) {
                return origin;
            }
            
            // If NFKC normalization is possible
            for (int i = 0; i < targetLen; i++) {
                char char_ = target.charAt(i);
                if (!fontMetrics.hasChar(char_)) {
                    return origin;
                }
            }

            // Try to keep reference to original character set
            StringBuilder newOrigin = new StringBuilder(origin.length());
            newOrigin.append(target.charAt(0));

            // Padding goes right after the first character, so the composed glyph keeps the base's
            // index and with it the base's dx value or attributes.
            int originDiff = origin.length() - target.length();
            for (int i = 0; i < originDiff; i++) {
                newOrigin.append(EMPTY_CHARACTER);
            }

            if (target.length() > 1)
                newOrigin.append(target.substring(1));

            return newOrigin.toString();
        }
    }
    
    /**
     * Draw a List of glyphs considering composed letters and combining characters<br>
     * <b>Note:</b> If a font with italic style but without any readable information about
     * styling is used a default value is used for gap calculations
     * <br>
     * <b>Note:</b> If a text does not contain any combining characters the List containing the
     * original TextChunk will be provided 
     * @param fontMetrics Used to determine advance and metrics
     * @param textChunk Text data
     * @param replacementChar Replacement for characters missing in the chosen font
     * @param checkChars Indicates if each character have to be contained in font,
     * if <code>false</code> adjustments will be disabled 
     * @return List of TextChunk instances with separately positioned combining characters
     */
    public List<TextChunk> drawText(EnhancedFontMetrics fontMetrics, TextChunk textChunk, Character replacementChar, boolean checkChars) {
        // Null metrics are logged and the chunk is returned unchanged in a list. A null chunk
        // returns null here, whereas the static overloads return an empty list for it.
        if (fontMetrics == null) {
            mLog.warn("Failed to determine AWT font for a text chunk: \"" + textChunk + "\"");
            return wrapToList(textChunk);
        }
        else if (textChunk == null) {
            return null;
        }
        else {
            // Modify input object, holding text data
            normalizeText(fontMetrics, textChunk, replacementChar, checkChars);
            
            // Iteration uses the rewritten, possibly shorter text. mainPosX is the pen position
            // after the last regular character, lastPosX is where that character started, and
            // startPosX is where the current run of regular characters begins.
            CharacterIterator iter = textChunk.getIterator();
            List<TextChunk> resultList = new ArrayList<TextChunk>();
            Character lastRegularChar = null;
            float advance;
            float mainPosX = textChunk.getPositionX();
            float posY = textChunk.getPositionY();
            float startPosX = mainPosX;
            float lastPosX = mainPosX;
            
            int mainCharStart = iter.getBeginIndex();
            // Example at x = 100 with advances a = 10, b = 12, c = 8 and no spacing. For "ab", a
            // mark, then "c", the result is the run "ab" at 100, then the mark placed relative to
            // 110 with a base advance of 12, then the run "c" at 122. The mark itself adds no
            // advance.
            for (char curChar = iter.first(); iter.getIndex() < iter.getEndIndex(); curChar = iter.next()) {
                int curIndex = iter.getIndex();
                // if currentChar isn't a combining mark...
                if (!isCombiningMark(curChar)) {
                    lastRegularChar = curChar;    
                    lastPosX = mainPosX;
                    // The advance plus the chunk's width adjustment moves the pen. For strings the
                    // adjustment is spacing plus dx; for attributed text it is zero. The
                    // adjustment thus becomes part of charAdvance when a mark follows.
                    advance = fontMetrics.getAdvance(curChar);
                    mainPosX += advance;
                    
                    // Gets extra char and word spacing
                    mainPosX += textChunk.getWidthAdjustment(curIndex);
                }
                else {
                    // Flush the regular characters preceding the combining mark...
                    if (mainCharStart < curIndex) {
                        // Because marks consume no width, the next run starts at the current pen
                        // position. Consecutive marks leave an empty range, so nothing is flushed
                        // between them.
                        TextChunk subList = textChunk.subChunk(startPosX, posY, mainCharStart, curIndex);
                        resultList.add(subList);
                        startPosX = mainPosX;
                    }
                    
                    // ...and continue after the combining mark
                    mainCharStart = curIndex + 1;
                    
                    // Only a mark before any regular character reaches this branch, since
                    // lastRegularChar is never reset. Such a mark is logged and left out of the
                    // result, so it is not drawn.
                    if (lastRegularChar == null) {
                        mLog.warn("A combining character '" + curChar + "' without parent regular character detected in a text chunk \"" + textChunk + "\"");
                    }
                    else {
                        // get draw position for combination
                        TextChunk componentList = drawCharComponent(fontMetrics, lastPosX, mainPosX, posY, lastRegularChar, curChar, textChunk, curIndex);
                        resultList.add(componentList);
                    }
                }
            }
            
            // The trailing run, if any, is added last, so the list order follows the text order.
            if (mainCharStart < iter.getEndIndex()) {
                TextChunk subList = textChunk.subChunk(startPosX, posY, mainCharStart, iter.getEndIndex());
                resultList.add(subList);
            }
            
            return resultList;
        }
    }

    /**
     * Computes the origin of one mark as an offset from its base's origin and returns a
     * one-character sub-chunk there. The offset comes from the font's combination shift when it
     * supplies one, otherwise from the mark's combining class through the position tables. Italic
     * fonts then shift it sideways. Smaller y values are treated as higher, so negative y offsets
     * lie above the base.
     */
    public TextChunk drawCharComponent(EnhancedFontMetrics fontMetrics, float lastPosX, float charPosX, float startPosY, 
        char lastRegularChar, char curChar, TextChunk textChunk, int curIndex) {
             
        // Use size of parent char to describe movement of combination
        float charAdvance = charPosX - lastPosX;
        
        // Prepare size of main char and size of combination char
        Rectangle2D regularSize = fontMetrics.getBounds(lastRegularChar);
        Rectangle2D combinationSize = fontMetrics.getBounds(curChar);
        
        double componentPosY, componentPosX;
        
        // A fixed translation may be provided by the font metrics
        Point2D componentPos = fontMetrics.getCombinationShift(lastRegularChar, curChar);
            
        // Without a shift from the font, the gap is a tenth of the base height for classes
        // hasVerticalGap accepts; for example, a base 20 high gives 2.
        if (componentPos == null) {
            // Take unicode combining class to determine positioning
            int combiningClass = getUnicodeCombiningClass(curChar);
            
            // calculate some gap
            double extraGapY = hasVerticalGap(combiningClass) ? regularSize.getHeight() / VERTICAL_GAP_FRAGMENT : 0;
            componentPosX = componentPosX(regularSize, combinationSize, getHorizontalPosition(combiningClass), charAdvance);
            componentPosY = componentPosY(regularSize, combinationSize, getVerticalPosition(combiningClass), extraGapY);
        }
        else {
            componentPosX = componentPos.getX();
            componentPosY = componentPos.getY();
        }
        
        // For italic fonts simulate a cursive look (use angle and gap calculation, rectangular trigonometry)
        if (fontMetrics.isItalic()) {
            // The angle is passed to Math.sin, so it is in radians; the default applies when the
            // font reports none.
            Float italicAngle = fontMetrics.getItalicAngle();
            if (italicAngle == null) {
                italicAngle = DEFAULT_ITALIC_ANGLE;
            }
    
            double extraGapX;
            
            // distY is the mark's top edge minus the base's top edge. For a mark whose top lies 20
            // above the base top, distY is -20. With the default angle, sin is about 0.174, so
            // extraGapX is about -3.5 and the mark moves right by about 3.5, following the slant.
            // Marks below the top move left.
            double distY = combinationSize.getY() + componentPosY - regularSize.getY();
            extraGapX = Math.sin(italicAngle) * distY;
            componentPosX -= extraGapX;
        }
        
        // The following positions are given as null-based
        float adjustedPosX = (float) componentPosX + lastPosX;
        float adjustedPosY = (float) componentPosY + startPosY;
        
        // "Insert" combination instead of spacing moves
        TextChunk componentList = textChunk.subChunk(adjustedPosX, adjustedPosY, curIndex, curIndex + 1);
        return componentList;
    }
    
    /**
     * Starts from the offset that aligns the left edges of both bounds, then shifts by position.
     * Example for CENTER with base x = 1, width 10 and mark x = -2, width 4: 3 + 3 = 6, so the
     * mark spans 4 to 8 within the base's 1 to 11. UNKNOWN ignores the bounds and puts the mark at
     * the base's advance, where the next character would start.
     */
    private double componentPosX(Rectangle2D mainRectangle, Rectangle2D componentRectangle, HorizontalPosition horizontalPosition, float charAdvance) {
        double componentPosX = mainRectangle.getX() - componentRectangle.getX();
        
        switch (horizontalPosition) {
            case FULL_LEFT:
                componentPosX -= componentRectangle.getWidth();
                break;
            case SLIGHTLY_LEFT:
                // SLIGHTLY_LEFT puts the mark's right edge at 15% of the base width; FULL_LEFT
                // puts it at the base's left edge.
                componentPosX += mainRectangle.getWidth() * 0.15 - componentRectangle.getWidth();
                break;
            case CENTER:
                componentPosX += (mainRectangle.getWidth() - componentRectangle.getWidth()) / 2;
                break;
            case SLIGHTLY_RIGHT:
                // SLIGHTLY_RIGHT starts the mark at 85% of the base width; FULL_RIGHT starts it at
                // the base's right edge.
                componentPosX += mainRectangle.getWidth() * 0.85;
                break;
            case FULL_RIGHT:
                componentPosX += mainRectangle.getWidth();
                break;
            case FIXED_LEFT:
                componentPosX += componentRectangle.getX();
                break;
            case FIXED_RIGHT:
                // Example with base x = 1, width 10 and mark x = 2, width 3: 1 - 2 + 10 - 2 - 3 =
                // 4, so the mark's bounds run from 6 to 9.
                componentPosX += mainRectangle.getWidth() - componentRectangle.getX() - componentRectangle.getWidth();
                break;
            case UNKNOWN:
                componentPosX = charAdvance;
                break;
        }
        
        return componentPosX;
    }

    /**
     * Starts from aligning the top edges of both bounds. ABOVE puts the mark's bottom edge
     * extraGapY above the base top, and BELOW puts its top extraGapY below the base bottom. TOP
     * ends the mark at 15% of the base height minus the gap; BOTTOM starts it at 85% plus the gap.
     * CENTER ignores the gap, and UNKNOWN leaves the mark's origin on the baseline.
     */
    private double componentPosY(Rectangle2D mainRectangle, Rectangle2D componentRectangle, VerticalPosition verticalPosition, double extraGapY) {
        double componentPosY = mainRectangle.getY() - componentRectangle.getY();
        
        switch (verticalPosition) {
            case ABOVE:
                componentPosY -= componentRectangle.getHeight() + extraGapY;
                break;
            case TOP:
                componentPosY += mainRectangle.getHeight() * 0.15 - componentRectangle.getHeight() - extraGapY;
                break;
            case CENTER:
                componentPosY += (mainRectangle.getHeight() - componentRectangle.getHeight()) / 2;
                break;
            case BOTTOM:
                componentPosY += mainRectangle.getHeight() * 0.85 + extraGapY;
                break;
            case BELOW:
                componentPosY += mainRectangle.getHeight() + extraGapY;
                break;
            case FIXED:
                // in these cases the base line for a combination is near Y-axis
                // vertical position does not depend on main char
                componentPosY += mainRectangle.getHeight() + componentRectangle.getY();
                break;
            case UNKNOWN:
                componentPosY = 0;
                break;
        }
        
        return componentPosY;
    }
    
    /**
     * Overridable source of the class value that drives both position tables and hasVerticalGap.
     */
    protected int getUnicodeCombiningClass(char character) {
        return UnicodeCombiningClass.getClassValue(character);
    }
    
    /**
     * Checks run in order: first classes 1 and 202 as CENTER, then the listed classes and the
     * range 10 to 36 as FIXED_RIGHT, then the table below. Any other value, including 0, gives
     * UNKNOWN, which componentPosX places at the base's advance.
     */
    protected HorizontalPosition getHorizontalPosition(int combiningClass) {
        switch (combiningClass) {
            // overlay
            case 1:
            // below
            case 202:
                return HorizontalPosition.CENTER;
            case 84:
            case 91:
            case 103:
            case 107:
            case 118:
            case 122:
            case 129:
            case 130:
            case 132:
                return HorizontalPosition.FIXED_RIGHT;
        }
        
        if ((10 <= combiningClass) && (combiningClass <= 36))
            return HorizontalPosition.FIXED_RIGHT;
        
        // horizontal
        switch (combiningClass) {
            // left
            case 200:
            case 212:
            case 218:
            case 228:
                return HorizontalPosition.SLIGHTLY_LEFT;
            case 208:
            case 224: 
                return HorizontalPosition.FULL_LEFT;
            // center
            case 214:
            case 220:
            case 230:
                return HorizontalPosition.CENTER;
            // right
            case 204:
            case 216:
            case 222:
            case 232:
                return HorizontalPosition.SLIGHTLY_RIGHT;
            case 210:
            case 226: 
                return HorizontalPosition.FULL_RIGHT;
        }
        
        return HorizontalPosition.UNKNOWN;
    }
    
    /**
     * Uses the same precedence as getHorizontalPosition, with the listed classes and 10 to 36
     * mapped to FIXED. Class 1 gives CENTER here while 202 gives BELOW. Unlisted values give
     * UNKNOWN, which keeps the mark on the baseline.
     */
    protected VerticalPosition getVerticalPosition(int combiningClass) {
        // fixed height position
        switch (combiningClass) {
            case 84:
            case 91:
            case 103:
            case 107:
            case 118:
            case 122:
            case 129:
            case 130:
            case 132:
                return VerticalPosition.FIXED;
        }
        
        if ((10 <= combiningClass) && (combiningClass <= 36))
            return VerticalPosition.FIXED;
        
        // vertical
        switch (combiningClass) {
            // center
            case 1:
                return VerticalPosition.CENTER;
            // below
            case 202:
            case 220:
                return VerticalPosition.BELOW;
            // bottom
            case 200:
            case 204:
            case 218:
            case 222:
                return VerticalPosition.BOTTOM;
            // center
            case 208:
            case 210:
            case 224:
            case 226:
                return VerticalPosition.CENTER;
            // top
            case 212:
            case 216:
            case 228:
            case 232:
                return VerticalPosition.TOP;
            // above
            case 214:
            case 230:
                return VerticalPosition.ABOVE;
        }
        
        return VerticalPosition.UNKNOWN;
    }
    
    /**
     * The gap only changes ABOVE, TOP, BOTTOM and BELOW placements; classes 10 to 132 resolve to
     * FIXED or UNKNOWN, which ignore it. So 230 and 220 get a gap while 214 and 202 do not.
     */
    protected boolean hasVerticalGap(int combiningClass) {
        return (10 <= combiningClass && combiningClass <= 132) || (218 <= combiningClass && combiningClass <= 232);
    }
    
    /**
     * Vertical placements interpreted by componentPosY.
     */
    protected static enum VerticalPosition {
        ABOVE, TOP, CENTER, BOTTOM, BELOW, FIXED, UNKNOWN
    }
    
    /**
     * Horizontal placements interpreted by componentPosX.
     */
    protected static enum HorizontalPosition {
        FULL_LEFT, SLIGHTLY_LEFT, CENTER, SLIGHTLY_RIGHT, FULL_RIGHT, FIXED_LEFT, FIXED_RIGHT, UNKNOWN
    }
    
    /**
     * Text with a start position fixed at construction, which the layout iterates, splits and
     * rewrites. subChunk takes a begin-inclusive, end-exclusive range of the current text plus an
     * absolute position. getWidthAdjustment gives extra advance for the character at an index.
     * replaceTextData receives a string of the current length in which EMPTY_CHARACTER marks the
     * positions to drop.
     */
    public static abstract class TextChunk {
        private float mPosX = 0;
        private float mPosY = 0;
        
        protected abstract TextChunk subChunk(float posX, float posY, int beginIndex, int endIndex);
        protected abstract CharacterIterator getIterator();
        protected abstract CharSequence getSequence();
        protected abstract float getWidthAdjustment(int index);
        protected abstract void replaceTextData(String text);
        
        protected TextChunk(float posX, float posY) {
            mPosX = posX;
            mPosY = posY;
        }
        
        public float getPositionX() {
            return mPosX;
        }
        
        public float getPositionY() {
            return mPosY;
        }
        
        /**
         * Builds a new mutable list on each call.
         */
        public List<TextChunk> asList() {
            List<TextChunk> result = new ArrayList<TextChunk>(1);
            result.add(this);
            return result;
        }
    }
    
    /**
     * Plain string with an integer position, letter and word spacing, and optional dx
     * displacements indexed like the text.
     */
    public static class StringTextChunk extends TextChunk {
        private String mText = null;
        private int mLetterSpacing = 0;
        private int mWordSpacing = 0;
        private int[] mDX = null;
        
        public StringTextChunk(String text, int posX, int posY, int letterSpacing, int wordSpacing, int[] dx) {
            super(posX, posY);
            mText = text;
            mLetterSpacing = letterSpacing;
            mWordSpacing = wordSpacing;
            mDX = dx;
        }
        
        public String getText() {
            return mText;
        }
        
        public int getLetterSpacing() {
            return mLetterSpacing;
        }
        
        public int getWordSpacing() {
            return mWordSpacing;    
        }
        
        public int[] getDX() {
            return mDX;    
        }
        
        /**
         * Null or empty dx gives null. A start past the array's end gives a one-element array
         * holding dx[0]. Otherwise the range is copied and cut at the array end, so dx of length 3
         * with range 2 to 5 yields one value.
         */
        private int[] getSubDX(int[] original, int startIndex, int endIndex) {
            if (original == null)
                return null;
            else if (original.length == 0)
                return null;
            else if (startIndex >= original.length)
                 return new int[] { original[0] };
            else {
                int tmpEndIndex = endIndex < original.length ? endIndex : original.length;
                return Arrays.copyOfRange(original, startIndex, tmpEndIndex);
            }
        }
        
        /**
         * Positions are rounded to integers, for example 110.6 becomes 111, so mark offsets lose
         * their fraction for this chunk type.
         */
        protected TextChunk subChunk(float posX, float posY, int beginIndex, int endIndex) {
            String subString = mText.substring(beginIndex, endIndex);
            int[] subDX = getSubDX(mDX, beginIndex, endIndex);
            return new StringTextChunk(subString, Math.round(posX), Math.round(posY), mLetterSpacing, mWordSpacing, subDX);
        }
        
        protected CharacterIterator getIterator() {
            return new StringCharacterIterator(mText);
        }
        
        protected CharSequence getSequence() {
            return mText;
        }
        
        private int getDX(int index) {
            // Absent or out-of-range dx reads as 0.
            return mDX == null ? 0 : 0 <= index && index < mDX.length ? mDX[index] : 0;
        }
        
        /**
         * A space or U+00A0 takes word spacing and any other character takes letter spacing, never
         * both. The dx at the index is then added, so letter spacing 2 with dx 5 gives 7.
         */
        protected float getWidthAdjustment(int index) {
            char char_ = mText.charAt(index);
            boolean specialWordSpacing = char_ == 0x0020 || char_ == (char) 160; // 0x00a0;
            int spacing = specialWordSpacing ? mWordSpacing : mLetterSpacing;
            int displace = mDX == null ? 0 : index < mDX.length ? mDX[index] : 0;
            return spacing + displace;
        }
        
        public String toString() {
            return mText;
        }
        
        /**
         * Keeps each non-EMPTY character together with the dx at the same index. For example, 'é',
         * EMPTY_CHARACTER, 'x' with dx {5, 7, 9} becomes "éx" with {5, 9}. mDX always ends up an
         * array, filled with zeros when there was none.
         */
        protected void replaceTextData(String text) {
            StringBuilder target = new StringBuilder(text.length());
            List<Integer> targetDX = new ArrayList<Integer>(text.length());
            for (int i = 0; i < text.length(); i++) {
                char char_ = text.charAt(i);
                if (char_ != EMPTY_CHARACTER) {
                    target.append(char_);
                    targetDX.add(getDX(i));
                }
            }    
            mText = target.toString();
            mDX = new int[targetDX.size()];
            for (int i = 0; i < mDX.length; i++) {
                mDX[i] = targetDX.get(i);
            }
        }
    }
    
    /**
     * Attributed text whose font comes from the FONT attribute; it adds no spacing of its own.
     */
    public static class AttributedTextChunk extends TextChunk {
        private AttributedString mText = null;
        private Font mFont = null;
        
        public AttributedTextChunk(AttributedString text, float posX, float posY) {
            super(posX, posY);
            mText = text;
            // The font is read at the iterator's first position only; without a FONT attribute
            // there, the font is null.
            mFont = (Font) text.getIterator().getAttribute(TextAttribute.FONT);
        }
        
        public AttributedString getText() {
            return mText;
        }
        
        public Font getFont() {
            return mFont;
        }
        
        protected TextChunk subChunk(float posX, float posY, int beginIndex, int endIndex) {
            // The copied range keeps its per-character attributes, and the font is then set over
            // the whole piece so every sub-chunk carries it.
            AttributedString subText = new AttributedString(mText.getIterator(), beginIndex, endIndex);
            subText.addAttribute(TextAttribute.FONT, mFont);
            return new AttributedTextChunk(subText, posX, posY);
        }
        
        protected CharacterIterator getIterator() {
            return mText.getIterator();
        }
        
        protected CharSequence getSequence() {
            return toString();
        }
        
        /**
         * Returns zero, so attributed text advances by glyph advance alone in the layout loop.
         */
        protected float getWidthAdjustment(int index) {
            return 0;
        }
        
        public String toString() {
            StringBuilder builder = new StringBuilder();
            CharacterIterator iter = mText.getIterator();
            iter.first();
            while (iter.getIndex() < iter.getEndIndex()) {
                builder.append(iter.current());
                iter.next();
            }
            return builder.toString();
        }
        
        /**
         * Walks the old text index by index and reads the same index in the new text, which must
         * therefore be at least as long. Each surviving character keeps its full attribute map,
         * reapplied one character wide. For example, three characters with the middle one
         * EMPTY_CHARACTER give two characters carrying the first and third maps.
         */
        protected void replaceTextData(String text) {
            StringBuilder target = new StringBuilder(text.length());
            List<Map<AttributedCharacterIterator.Attribute,Object>> targetAttribs = new ArrayList<Map<AttributedCharacterIterator.Attribute,Object>>(text.length());

            AttributedCharacterIterator iter = mText.getIterator();
            iter.first();
            while (iter.getIndex() < iter.getEndIndex()) {
                int pos = iter.getIndex();
                
                char char_ = text.charAt(pos);
                if (char_ != EMPTY_CHARACTER) {
                    target.append(char_);
                    targetAttribs.add(iter.getAttributes());
                }
                
                iter.next();
            }
            
            mText = new AttributedString(target.toString());
            // Transfer the collected attributes onto the new text
            for (int i = 0; i < targetAttribs.size(); i++) {
                mText.addAttributes(targetAttribs.get(i), i, i + 1);
            }
        }
    }
}

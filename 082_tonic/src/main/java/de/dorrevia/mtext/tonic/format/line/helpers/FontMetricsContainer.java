/*
 * Wraps font metrics at a fixed font size and answers the width, height and position questions the
 * line formatter asks. Text widths are sums of per-character widths from getCharWidth, which
 * subclasses can override. Vertical positions are built from leading, ascent and a correction that
 * applies when a line-height override differs from the font's natural line height.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.utils.shared.Chars;

public class FontMetricsContainer {

    protected final FontMetrics mMetrics;
    protected final int         mFontSize;
    /**
     * A value of zero or less means no override, so the font's own line height is used.
     */
    private final int           mLineHeightOverride;

    public FontMetricsContainer(final FontMetrics metrics, final int fontSize, final int lineHeightOverride) {
        mMetrics = metrics;
        mFontSize = fontSize;
        mLineHeightOverride = lineHeightOverride;
    }

    public int getTotalWordWidth(final CharSequence word, final int from, final int to) {
        return getTextWidthBasedOn(word, from, to, true);
    }

    public int getTotalWordWidth(final String word) {
        return getTextWidthBasedOn(word, 0, word.length(), true);
    }

    public int getTrimmedWordWidth(final String word) {
        final String trim = word.trim();
        return getTextWidthBasedOn(trim, 0, trim.length(), true);
    }

    public int getWordWidthWithoutSpaces(final CharSequence word) {
        return getTextWidthBasedOn(word, 0, word.length(), false);
    }

    private int getTextWidthBasedOn(final CharSequence text, final int from, final int to,
                                    final boolean includeSpaces) {
        int wordWidth = 0;
        for (int i = from; i < to; i++) {
            final char charAt = text.charAt(i);
            // With includeSpaces false only the plain space is skipped; other whitespace still
            // counts.
            if (includeSpaces || charAt != ' ') {
                wordWidth += getCharWidth(charAt);
            }
        }
        return wordWidth;
    }

    public int getCharWidth(final char ch) {
        // characters of bidi class 14 take no width
        if (BidiClass.getBidiClass(ch) == 14) {
            return 0;
        }
        if (ch == '\u200B') {
            return 0;
        }
        // The metrics report -1 for a character they have no width for. A hyphen-like character
        // then falls back to the width of '-', and anything still missing uses the default width.
        int width = mMetrics.getCharWidth(ch, mFontSize);
        if (width == -1 && Chars.isHyphen(ch)) {
            width = mMetrics.getCharWidth('-', mFontSize);
        }
        return width == -1 ? mMetrics.getDefaultCharWidth(ch, mFontSize) : width;
    }

    public int getLineHeight() {
        return mLineHeightOverride > 0 ? mLineHeightOverride : mMetrics.getLineHeight(mFontSize);
    }

    public int getAscent() {
        return mMetrics.getAscent(mFontSize);
    }

    public int getLeading() {
        return mMetrics.getLeading(mFontSize);
    }

    public int getPositionCorrection() {
        // check if Span has line height that differs from font metrics, if so correct the Y-Position
        return mLineHeightOverride > 0 ? mLineHeightOverride - mMetrics.getLineHeight(mFontSize) : 0;
    }

    public int getBaseLine() {
        // Example: leading 2000, ascent 9000 and an override of 14000 against a natural height of
        // 12000 give 2000 + 9000 + 2000 = 13000.
        return getLeading() + getAscent() + getPositionCorrection();
    }

    public int getUnderlineOffset() {
        // Unlike getBaseLine, this adds no position correction.
        return getLeading() + getAscent() + mMetrics.getUnderlineOffset(mFontSize);
    }

    public int getUnderlineThickness() {
        return mMetrics.getUnderlineThickness(mFontSize);
    }

    public Font getStyleRelatedFont() {
        // Base containers carry no separate style font; StyledFontMetricsContainer returns its
        // scaled font here.
        return null;
    }

    public FontMetrics getMetrics() {
        return mMetrics;
    }

    public int getLineHeightOverride() {
        return mLineHeightOverride;
    }

    public int getFontSize() {
        return mFontSize;
    }

}

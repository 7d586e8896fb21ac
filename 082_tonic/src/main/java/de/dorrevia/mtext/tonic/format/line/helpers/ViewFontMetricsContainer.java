package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * Measures characters of a content view; the line-height override is always 0.
 */
public class ViewFontMetricsContainer extends FontMetricsContainer {

    private final ContentView mView;

    public ViewFontMetricsContainer(final FontMetrics metrics, final int fontSize, final ContentView view) {
        super(metrics, fontSize, 0);
        mView = view;
    }

    @Override
    public int getCharWidth(final char ch) {
        // Symbol views give every character the view's X size, zero width spaces included.
        if (mView instanceof SymbolView) {
            return ViewPropertiesHandler.getSizeProperty(mView).getX();
        }
        // Zero-Width-Space has width 0
        if (ch == '\u200B') {
            return 0;
        }
        // the word spacing of the view, if set, is the width of a space
        int charWidthPT;
        if (ch == ' ') {
            final UnitValue spacing = ViewPropertiesHandler.getWordSpacing(mView);
            if (spacing != null) {
                // The word spacing replaces the font's space width entirely.
                charWidthPT = spacing.getMpt();
            } else {
                charWidthPT = super.getCharWidth(' ');
            }
        } else {
            charWidthPT = super.getCharWidth(ch);
        }
        return charWidthPT;
    }

    public int calculateStringWidth(final int start, final int end, final boolean includeInvisibleChars) {
        // sum up the widths of the characters in the text-range
        int widthPT = 0;

        // An end of 0 or less measures nothing; end is capped at the value length, start is not.
        if (end > 0) {
            final String viewValue = mView.getValue(includeInvisibleChars);
            final int length = viewValue.length();
            final int minEnd = Math.min(end, length);
            char charAt = 0;
            for (int i = start; i < minEnd; i++) {
                charAt = viewValue.charAt(i);
                widthPT += getCharWidth(charAt);
            }
            // a range ending in a zero width space adds half the width of the following character
            if (charAt == '\u200B') {
                if (minEnd < length) {
                    // Integer halving: a following width of 501 adds 250.
                    widthPT += getCharWidth(viewValue.charAt(minEnd)) / 2;
                }
            }
        }
        return widthPT;

    }

}

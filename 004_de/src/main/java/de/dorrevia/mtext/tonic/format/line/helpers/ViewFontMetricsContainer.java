package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

/**
 * A ViewFontMetricsContainer inherits from {@link FontMetricsContainer} but
 * deals with the special properties of views.
 * <p>
 * Special properties of views are the word spacing property which specifies
 * the size of the intermediate characters between words. In case a word spacing
 * property was specified for a ContentView this property will
 * be used in determining the size of the intermediate characters. To sum this
 * up: the standard font metrics for space character is ignored and replaced by
 * the specified word spacing value.
 * <p>
 * But not only the size of the intermediate characters is special. The view
 * itself could be a symbol. The width of a symbol view is taken from its
 * size property instead of the font metrics.
 * <p>
 * A zero width space has no width.
 *
 */
public class ViewFontMetricsContainer extends FontMetricsContainer {

    private final ContentView mView;

    public ViewFontMetricsContainer(FontMetrics fontMetrics, final int fontSize, ContentView view) {
        // A view never gets a line height override.
        super(fontMetrics, fontSize, 0);
        mView = view;
    }

    @Override
    public int getCharWidth(final char character)
    {
        final int charWidthPT;
        // A symbol view uses its size X for every character, so n characters measure n times that
        // width.
        if (mView instanceof SymbolView) {
            charWidthPT = ViewPropertiesHandler.getSizeProperty(mView).getX();
        } else if (character == '\u200B') { // Zero width space
            charWidthPT = 0;
        } else if (character == ' ') {
            // When word spacing is set, it replaces the font's space width entirely.
            final UnitValue wordSpacing = ViewPropertiesHandler.getWordSpacing(mView);
            if (wordSpacing != null) {
                charWidthPT = wordSpacing.getMpt();
            } else {
                charWidthPT = super.getCharWidth(character);
            }
        } else {
            charWidthPT = super.getCharWidth(character);
        }
        return charWidthPT;
    }   


    public int calculateStringWidth(final int start,
                                    final int end,
                                    final boolean includeInvisibleChars)
    {
        int widthPT = 0;
        // When end is 0 or less, the result is 0 and the view value is never read.
        if (end > 0) {
            final String viewValue = mView.getValue(includeInvisibleChars);
            final int length = viewValue.length();
            // The end is clamped to the value length, so a range that runs past the end measures
            // only the characters that exist. A start at or beyond the clamped end gives 0.
            final int adjustedEnd = Math.min(end, length);
            // The '\0' start value makes sure an empty range adds no half width.
            char lastCharacter = '\0';
            for (int i = start; i < adjustedEnd; i++) {
                final char currentCharacter = viewValue.charAt(i);
                widthPT += getCharWidth(currentCharacter);
                lastCharacter = currentCharacter;
            }
            // after a trailing zero width space half of the following character's width is counted
            if (lastCharacter == '\u200B' && adjustedEnd < length) {
                final char currentCharacter = viewValue.charAt(adjustedEnd);
                // Integer division rounds down; a following width of 7 adds 3.
                widthPT += getCharWidth(currentCharacter) / 2;
            }
        }
        return widthPT;
    }

}

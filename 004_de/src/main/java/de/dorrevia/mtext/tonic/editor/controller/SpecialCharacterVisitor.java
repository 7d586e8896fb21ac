/*
 * Collects special characters in a view tree by visiting it. These are symbol views flagged as
 * special characters, plus spaces, no-break spaces, line feeds and zero-width spaces inside span
 * text. Each hit becomes a SpecialCharacter paired with a CaretPosition that holds the view, the
 * character index and a horizontal offset measured with the span's font metrics.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Special characters are: spaces, nbsp, line breaks, word joiner characters and the special symbol views
 * 
 *
 */
public class SpecialCharacterVisitor extends ViewVisitorAdapter {

    private final FontMetricsContainerProvider mFontMetricProvider;
    private final Set<SpecialCharacter>     mSpecialCharacters = new HashSet<>();

    public SpecialCharacterVisitor(FontMetricsContainerProvider aFontMetricContainerFactory) {
        mFontMetricProvider = aFontMetricContainerFactory;
    }

    public Set<SpecialCharacter> findSpecialCharaters(ParentedView aRootView) {
        // The visitor owns one set, clears it here and returns that same instance, so a later call
        // empties and refills a set an earlier caller still holds.
        mSpecialCharacters.clear();
        aRootView.accept(this, null);

        return mSpecialCharacters;
    }

    @Override public ViewVisitorResult visitSymbolStart(SymbolView aView, Map aUserContext) {

        if (aView.isSpecialCharacterView()) {
            // Symbol views are recorded at character index 0 with width 0.
            mSpecialCharacters.add(new SpecialCharacter(aView.getSymbol(), new CaretPosition(aView, 0, 0)));
        }

        return super.visitSymbolStart(aView, aUserContext);
    }

    @Override public ViewVisitorResult visitSpanStart(SpanView aView, Map aUserContext) {

        String theValue = aView.getValue(true);

        ViewFontMetricsContainer theFontMetrics;
        try {
            // When the span's font cannot be loaded, a warning is logged and the span's characters
            // are skipped; returning CONTINUE without the super call lets the traversal go on.
            theFontMetrics = mFontMetricProvider.loadViewFontMetrics(aView);
        } catch (MissingFontException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return ViewVisitorResult.CONTINUE;
        }

        for (int i = 0; i < theValue.length(); i++) {

            char theChar = theValue.charAt(i);

            if (theChar == ' ') {
                CaretPosition theCaretPosition = getCaretPosition(theFontMetrics, aView, i);
                mSpecialCharacters.add(new SpecialCharacter(Symbol.SPACE, theCaretPosition));

            } else if (theChar == '\u00A0') {
                CaretPosition theCaretPosition = getCaretPosition(theFontMetrics, aView, i);
                mSpecialCharacters.add(new SpecialCharacter(Symbol.NO_BREAK_SPACE, theCaretPosition));

            } else if (theChar == '\n') {
                CaretPosition theCaretPosition = getCaretPosition(theFontMetrics, aView, i);
                mSpecialCharacters.add(new SpecialCharacter(Symbol.LINE_FEED, theCaretPosition));

            } else if (theChar == '\u200B') {
                CaretPosition theCaretPosition = getCaretPosition(theFontMetrics, aView, i);
                mSpecialCharacters.add(new SpecialCharacter(Symbol.WORD_JOINER, theCaretPosition));

            }
        }

        return super.visitSpanStart(aView, aUserContext);
    }

    /**
     * The caret's horizontal offset is the width that the view's font metrics report for the range
     * from 0 to aUtfPosition, placing the caret at the character's index within the span value.
     */
    private CaretPosition getCaretPosition(ViewFontMetricsContainer aFontMetricsContainer, ContentView aView, int aUtfPosition) {
        int theWidth = aFontMetricsContainer.calculateStringWidth(0, aUtfPosition, true);

        return new CaretPosition(aView, aUtfPosition, theWidth);
    }
}

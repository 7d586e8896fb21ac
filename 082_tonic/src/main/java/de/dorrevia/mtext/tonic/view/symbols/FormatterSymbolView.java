/*
 * Represents a formatter symbol within a line, and every classification comes from its Symbol.
 * Hyphen-minus counts as a hyphen. Any symbol other than the marker braces and hyphen-minus counts
 * as a special character. Everything that is not special, namely the braces and hyphen-minus, is
 * always rendered.
 */
package de.dorrevia.mtext.tonic.view.symbols;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.LineView;

public class FormatterSymbolView extends SymbolView
{
        public FormatterSymbolView(LineView parent, LineFormatPosition specialCharacterPosition,
                        boolean isFormatterBasedContent, Symbol symbol, int spanItemId)
        {
                super(parent, spanItemId, specialCharacterPosition.getToken(), isFormatterBasedContent, symbol);
        }
        
        @Override
        protected String toString(String indent)
        {
                return indent + getValue(true);
        }

        @Override
        public boolean isHyphenView()
        {
                return Symbol.HYPHEN_MINUS.equals(getSymbol());
        }

        @Override
        public boolean isSpecialCharacterView()
        {
                boolean isMarkerBraceView = Symbol.MARKER_LEFT_BRACE.equals(getSymbol())
                                || Symbol.MARKER_RIGHT_BRACE.equals(getSymbol());
                
                // This calls isHyphenView, which subclasses can override, so an override changes
                // this result as well. For example, SPACE yields true here and so is not always
                // rendered.
                return !isMarkerBraceView && !isHyphenView();
        }

        @Override
        public boolean isAlwaysRendered()
        {
                return !isSpecialCharacterView();
        }
}

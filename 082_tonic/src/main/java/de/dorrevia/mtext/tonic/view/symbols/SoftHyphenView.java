/*
 * A soft hyphen view that is always rendered and counts as a hyphen only when formatter symbols
 * are not being rendered.
 */
package de.dorrevia.mtext.tonic.view.symbols;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.LineView;

public class SoftHyphenView extends FormatterSymbolView
{
        private final boolean mRenderFormatterSymbols;
        
        public SoftHyphenView(LineView parent, LineFormatPosition position,
                        boolean isFormatterBasedContent, Symbol symbol, int spanItemId,
                        boolean renderFormatSymbols)
        {
                super(parent, position, isFormatterBasedContent, symbol, spanItemId);
                mRenderFormatterSymbols = renderFormatSymbols;
        }

        @Override
        public boolean isHyphenView()
        {
                // The inherited isSpecialCharacterView calls this override, so for a SOFT_HYPHEN
                // symbol it returns true exactly when formatter symbols are rendered.
                return !mRenderFormatterSymbols;
        }

        @Override
        public boolean isAlwaysRendered()
        {
                return true;
        }
}

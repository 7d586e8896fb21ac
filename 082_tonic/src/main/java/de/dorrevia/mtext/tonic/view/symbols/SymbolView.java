/*
 * Base view for a single-character symbol inside a line. It stores the Symbol and a span offset,
 * and sends visitor traversal to the symbol-specific start and end callbacks. It exposes the
 * symbol's own character or its alternative display character. Subclasses decide classifications
 * such as whether the symbol is always rendered.
 */
package de.dorrevia.mtext.tonic.view.symbols;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.SpanOffsetView;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

public abstract class SymbolView extends ContentView implements SpanOffsetView
{
        private final Symbol mSymbol;
        
        /**
         * Starts at zero and changes only through setSpanOffset; nothing here derives it from the
         * token.
         */
        private int mSpanOffset;

        protected SymbolView(LineView parent, int spanItemId, FormattingToken token,
                        boolean isFormatterBasedContent, Symbol symbol)
        {
                super(parent, spanItemId, token, isFormatterBasedContent);
                
                mSymbol = symbol;
        }

        public Symbol getSymbol()
        {
                return mSymbol;
        }

        @Override
        protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
        {
                return handler.visitSymbolStart(this, userData);
        }

        @Override
        protected ViewVisitorResult endVisit(ViewVisitor handler,
                        ViewVisitorResult currentResult)
        {
                return handler.visitSymbolEnd(this, currentResult);
        }

        @Override
        public String getValue(boolean includeInvisibleChars)
        {
                // The flag is ignored, so the value is always the symbol's own character. For
                // example, a tab yields the tab character, not its alternative.
                return mSymbol.toString();
        }
        
        public String getAlternative()
        {
                return String.valueOf(mSymbol.getAlternative());
        }
        
        public boolean isAlwaysRendered()
        {
                return false;
        }

        @Override
        public int getSpanOffset()
        {
                return mSpanOffset;
        }

        public void setSpanOffset(int spanOffset)
        {
                mSpanOffset = spanOffset;
        }
}

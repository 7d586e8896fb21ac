/*
 * View for a tab character inside a line, carrying tab type, underline style and decimal format
 * settings. These are set after construction and start as null. The tab counts as a special
 * character only with the default underline style. In that case it centres the special character
 * glyph within its own width.
 */
package de.dorrevia.mtext.tonic.view.symbols;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.LineView;

public class TabSymbolView extends SymbolView
{
        private UnderlineStyle mUnderlineStyle;
        
        private DecimalFormatSymbols mDecimalFormat;
        
        private TabType mTabType;
        
        public TabSymbolView(LineView parent, LineFormatPosition position,
                        boolean isFormatterBasedContent, int spanItemId)
        {
                super(parent, spanItemId, position.getToken(), isFormatterBasedContent, Symbol.TAB);
        }

        public void setUnderlineStyle(UnderlineStyle underlineStyle)
        {
                mUnderlineStyle = underlineStyle;
        }
        
        public UnderlineStyle getUnderlineStyle()
        {
                return mUnderlineStyle;
        }

        public void setDecimalFormat(DecimalFormatSymbols decimalFormat)
        {
                mDecimalFormat = decimalFormat;
        }
        
        public DecimalFormatSymbols getDecimalFormat()
        {
                return mDecimalFormat;
        }

        public void setTabType(TabType tabType)
        {
                mTabType = tabType;
        }
        
        public TabType getTabType()
        {
                return mTabType;
        }
        
        @Override
        public boolean isSpecialCharacterView()
        {
                // A null or non-default style yields false, so a tab whose style was never set is
                // not treated as special.
                return UnderlineStyle.DEFAULT.equals(mUnderlineStyle);
        }
        
        @Override
        public int getSpecialCharacterLeftCorrection(int width, char value)
        {
                // Centres the glyph: a tab 40 wide with a glyph 10 wide gives (40 - 10) / 2 = 15.
                // Integer division drops the odd half pixel.
                return isSpecialCharacterView() ? 
                                (getWidth() - width) / 2 : super.getSpecialCharacterLeftCorrection(width, value);
        }
}

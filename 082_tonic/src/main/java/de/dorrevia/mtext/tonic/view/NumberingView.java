/*
 * Text view for numbering text on a line, with a flag recording whether the text includes a
 * separating space. It has span item id -1 and is always formatter-based content. newInstance
 * keeps the type and the separator flag for each new piece, and ignores the span item id and
 * formatter flag it is given.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;

import java.util.Map;

public class NumberingView extends TextView
{
    private final boolean mIncludesSpaceSeparator;


    NumberingView (LineView parent, FormattingToken token, CharSequence text,
            boolean includesTextSeparator)
    {
        super(parent, -1, token, true, text);
        mIncludesSpaceSeparator = includesTextSeparator;
    }
    

    protected TextView newInstance (LineView parent, int spanItemId, FormattingToken token,
            boolean isFormatterBasedContent, CharSequence text)
    {
        return new NumberingView (parent, token, text, mIncludesSpaceSeparator);
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitNumberingStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitNumberingEnd (this, currentResult);
    }
    

    public String getValue (boolean includeInvisibleChars)
    {
        return super.getValue(includeInvisibleChars);
    }


    public boolean isIncludesSpaceSeparator ()
    {
        return mIncludesSpaceSeparator;
    }

}

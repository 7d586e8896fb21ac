/*
 * A span view that also holds a Data object, reports isFromData as true and exposes that object.
 * Its two constructors start either from a line format position or from a token. newInstance
 * passes the same Data to each new piece, so all pieces made from one view share it.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;

public class SpanDataView extends SpanView
{
    private final Data mData;

    
    public SpanDataView (LineView parent, LineFormatPosition position,
            boolean isFormatterBasedContent, CharSequence text, Data data, int spanItemId)
    {
        super (parent, position, isFormatterBasedContent, text, spanItemId);
        mData = data;
    }


    public SpanDataView (LineView parent, int spanItemId, FormattingToken token,
            boolean isFormatterBasedContent, CharSequence text, Data data)
    {
        super (parent, spanItemId, token, isFormatterBasedContent, text);
        mData = data;
    }


    protected TextView newInstance (LineView parent, int spanItemId, FormattingToken token,
            boolean isFormatterBasedContent, CharSequence text)
    {
        return new SpanDataView (parent, spanItemId, token, isFormatterBasedContent, text, mData);
    }


    public boolean isFromData()
    {
        return true;
    }
    
    
    public Data getData()
    {
        return mData;
    }
    
    
}

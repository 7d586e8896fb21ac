/*
 * Leaf view for an image that carries a formatting token, null until setFormattingToken is called.
 * Visitors are sent to the image start and end callbacks.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;

import java.util.Map;

public class ImageView extends ParentedView
    implements EditableView
{
    private FormattingToken mToken;


    ImageView (ParentedView parent)
    {
        super(parent);
        mToken = null;
    }


    public void setFormattingToken (FormattingToken token)
    {
        mToken = token;
    }


    public FormattingToken getFormattingToken ()
    {
        return mToken;
    }


    public ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return handler.visitImageStart (this, userData);
    }


    public ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitImageEnd (this, currentResult);
    }


}

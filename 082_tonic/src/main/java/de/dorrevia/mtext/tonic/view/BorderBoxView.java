/*
 * Box view that dispatches to a visitor's border-box callbacks; its package-private constructor
 * limits creation to code in this package.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.Map;

public class BorderBoxView extends BoxView
{
    BorderBoxView(BoxView parent, Direction direction)
    {
        super(parent, direction);
    }

    @Override
    protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
    {
        return handler.visitBorderBoxStart(this, userData);
    }

    @Override
    protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitBorderBoxEnd(this, currentResult);
    }
}

/*
 * Immutable holder pairing a position with an EditableView. Both are fixed at construction and are
 * only read back through the getters.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class ContextMenuParameter
{
    private final Point mPosition;

    private final EditableView mView;

    public ContextMenuParameter(Point position, EditableView view)
    {
        mPosition = position;
        mView = view;
    }

    public Point getPosition()
    {
        return mPosition;
    }

    public EditableView getView()
    {
        return mView;
    }
}

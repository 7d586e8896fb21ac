package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import org.eclipse.draw2d.geometry.Point;

/**
 * Holds an object taken into the copy buffer together with the position of its most recent paste,
 * starting at the object's own top-left corner.
 */
public class CopyPasteEntry {

    AbstractDesignerObject  mOriginalObject;
    Point                   mLastPastePosition;

    public CopyPasteEntry(AbstractDesignerObject originalObject)
    {
        super();
        mOriginalObject = originalObject;
        // Seeded with a new Point built from the bounds' x and y, so it does not share the bounds
        // object.
        mLastPastePosition = new Point(originalObject.getBounds().x, originalObject.getBounds().y);
    }

    public AbstractDesignerObject getNewObject()
    {
        return mOriginalObject;
    }

    public void setNewObject(AbstractDesignerObject newObject)
    {
        mOriginalObject = newObject;
    }

    public Point getLastPastePosition()
    {
        return mLastPastePosition;
    }

    public void setLastPastePosition(Point lastPastePosition)
    {
        mLastPastePosition = lastPastePosition;
    }
}

package de.dorrevia.mtext.editor.model;

/**
 * A position marker that works as a protection mark.
 * Insertion points are ordered by their document offset.
 */
public abstract class InsertionPoint extends ProtectionMark implements Comparable
{
    InsertionPoint(AbstractDocumentPart parent, FontData font)
    {
        super(parent, font);
    }

    @Override
    public ElementType getType()
    {
        return ElementType.INSERTION_POINT;
    }

    /**
     * Ordered by document offset; equal offsets give 0. o must be a ParentedLeafElement, or the
     * cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        int thisPos = getDocumentOffset();
        int otherPos = ((ParentedLeafElement)o).getDocumentOffset();
        return (thisPos < otherPos) ? -1 : ((thisPos == otherPos) ? 0 : 1);
    }

    /**
     * Execute some operations before the element will be completely
     * removed.
     */
    @Override
    void beforeRemoval()
    {
        // A special case is the removal while the parent paragraph is
        // being split; the document is not notified then.
        
        AbstractDocumentPart parent = getParent();
        if (parent instanceof Paragraph) {
            Paragraph paragraph = (Paragraph)parent;
            // The return also skips super.beforeRemoval while splitting.
            if (paragraph.isSplitting())
                return;
        }
        
        // Without a parent, no document is notified.
        if (parent != null)
            parent.getDocument().insertionPointRemoved(this);

        super.beforeRemoval();
    }
}

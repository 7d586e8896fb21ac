/*
 * Wraps an existing view so it can sit in a line as a single NUL character of length 1. At
 * construction it takes the original's parent, position and size, and shares its properties. Every
 * visitor hook returns CONTINUE without calling the handler. Equality and hash depend only on the
 * identity of the wrapped view, so two wrappers of one view are equal.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;

import java.util.Map;

public class InlineObjectView extends ContentView
{
    /**
     * The constructor calls original.getParent(), so a null original fails there; after
     * construction this is never null.
     */
    private final ParentedView mOriginal;


    /**
     * Uses no token and span item id -1.
     */
    public InlineObjectView (ParentedView original)
    {
        this(original, null, -1);
    }

    public InlineObjectView (ParentedView original, FormattingToken token, int spanItemId)
    {
        super (original.getParent(), spanItemId, token, false);
        mOriginal = original;
        init(original);
    }


    private void init (ParentedView image)
    {
        setPosition(image.getPosition());
        setSize(image.getSize());
        shareProperties(image);
    }


    public ParentedView getOriginalView ()
    {
        return mOriginal;
    }


    public String getValue (boolean includeInvisibleChars)
    {
        return String.valueOf ('\0');
    }


    public int length (boolean includeInvisibleChars)
    {
        return 1;
    }


    public boolean isEmpty ()
    {
        return false;
    }


    /**
     * Returning CONTINUE without calling the handler keeps visitors from seeing this view or
     * descending into it.
     */
    public ViewVisitorResult accept (ViewVisitor handler, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }


    protected ViewVisitorResult acceptChildren (ViewVisitor handler, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }

    
    protected ViewVisitorResult startVisit (ViewVisitor handler, Map userData)
    {
        return ViewVisitorResult.CONTINUE;
    }


    protected ViewVisitorResult endVisit (ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return ViewVisitorResult.CONTINUE;
    }


    public boolean equals (Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        InlineObjectView other = (InlineObjectView) obj;
        // Compares the wrapped views by reference; hashCode is built from the same field, so equal
        // wrappers hash alike.
        return mOriginal == other.mOriginal;
    }


    public int hashCode ()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mOriginal.hashCode();
        return result;
    }
   
    
}

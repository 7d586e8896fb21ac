/*
 * Closed set of focus traversal policies. Because the constructor is private, only CONTAINER_ORDER
 * (ident 0) and LAYOUT_ORDER (ident 1) exist. Equality is decided by ident and hashing by name,
 * and each ident has one name, so equal policies hash alike.
 */
package de.dorrevia.mtext.editor.device;

public class FocusTraversalPolicy
{
    private final int mIdent;
    private final String mName;
    
    
    
    /**
     * Package-private numeric id, visible only to code in this package.
     */
    int getIdent()
    {
        return mIdent;
    }
    
    public String getName()
    {
        return mName;
    }
    
    
    
    private FocusTraversalPolicy(int ident, String name)
    {
        mIdent = ident;
        mName = name;
    }
    
    
    //
    // Methods
    //
    
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof FocusTraversalPolicy)
        {
            if (mIdent == ((FocusTraversalPolicy)other).mIdent)
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode()
    {
        return mName.hashCode();
    }
    
    /**
     * Focus traversal in container order.
     */
    public static final FocusTraversalPolicy CONTAINER_ORDER = new FocusTraversalPolicy(0,
        "ContainerOrder");
    /**
     * Focus traversal in layout order.
     */
    public static final FocusTraversalPolicy LAYOUT_ORDER = new FocusTraversalPolicy(1,
        "LayoutOrder");
}

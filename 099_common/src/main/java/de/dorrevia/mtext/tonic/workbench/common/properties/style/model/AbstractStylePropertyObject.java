package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * The parent is fixed at construction. It may be a style object or another property object, which
 * forms the chain getTopParent walks.
 */
public abstract class AbstractStylePropertyObject<P>
{
    protected final P    mParent;

    public AbstractStylePropertyObject(P parent)
    {
        mParent = parent;
    }
    
    /**
     * Liefert das Elternobjekt, zu dem die Property gehört
     * 
     * @return Elternobjekt, zu dem die Property gehört
     */
    public P getParent()
    {
        return mParent;
    }
}

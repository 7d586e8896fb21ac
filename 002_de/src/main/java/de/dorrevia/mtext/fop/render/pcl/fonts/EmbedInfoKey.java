/*
 * Builds a value key from a typeface's object identity and a codepage string, so that embedding
 * information can be stored in and found from hash-based collections. equals and hashCode both use
 * the two fields, and a null field matches only null.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

/*
 * Used as key to store and retrieve embedding informations correctly 
 */

public class EmbedInfoKey
{
    private final String mTypeface;
    private final String  mCodepage;
    public EmbedInfoKey(PCLTypeface typeface,String codepage)
    {
        // The class name joined to the identity hash ties the key to this typeface object, not to
        // its equals. A null typeface stays null.
        mTypeface = typeface == null ? null:typeface.getClass().getName() + "@" + System.identityHashCode(typeface);
        mCodepage = codepage;
    }

    @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mCodepage == null) ? 0 : mCodepage.hashCode());
        result = prime * result
                + ((mTypeface == null) ? 0 : mTypeface.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EmbedInfoKey other = (EmbedInfoKey) obj;
        if (mCodepage == null) 
        {
            if (other.mCodepage != null)
                return false;
        } 
        else if (!mCodepage.equals(other.mCodepage))
            return false;
        if (mTypeface == null) 
        {
            if (other.mTypeface != null)
                return false;
        } 
        else if (!mTypeface.equals(other.mTypeface))
            return false;
        return true;
    }

    
}

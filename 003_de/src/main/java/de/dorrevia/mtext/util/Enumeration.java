package de.dorrevia.mtext.util;

/**
 * Default implementation of an Enumeration.<br/>
 * <br/>
 * Each value consists of an identifier and a display name.
 */
public class Enumeration
{
    private final int mIdent;
    private final String mName;

    /**
     * @param ident enumeration identifier, e.g. 0, 1, 2, ...
     * @param name name for user, e.g. person, open, closed, ...
     */
    public Enumeration(int ident, String name)
    {
        mIdent = ident;
        mName = name;
    }

    public int getIdent()
    {
        return mIdent;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    @Override
    public int hashCode()
    {
        // Uses only the ident, which is consistent with equals: equal objects always share an
        // ident.
        return mIdent;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Enumeration))
        {
            return false;
        }

        // Comparison based on Ident and class, e.g. "foo" != "baz" even if both have the same ident.
        Enumeration other = (Enumeration) o;
        // Class names are compared rather than using instanceof, so a subclass never equals its
        // parent and equals stays symmetric. Classes of the same name from different class loaders
        // count as equal.
        String className = getClass().getName();
        String otherClassName = o.getClass().getName();
        if (!className.equals(otherClassName))
        {
            return false;
        }

        if (other.mIdent == mIdent)
        {
            return true;
        }

        return false;
    }
}

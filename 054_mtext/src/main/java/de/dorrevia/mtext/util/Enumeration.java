package de.dorrevia.mtext.util;

/**
 * The Enumeration is a base class of all enumeration type classes.
 * It provides a common interface for assigning an integer value to the enumeration that can be used for
 * value comparison.
 */
public class Enumeration
{
    private final int mIdent;

    /**
     * When printing the enumeration or converting it to a string the name is used.
     */
    private final String mName;


    /**
     * Create a new instance.
     *
     * @param ident The integer value of the Enumeration, typically incrementing from zero (must be unique).
     * @param name  The name of the Enumeration that can be used for output when toString() is called.
     */
    public Enumeration(int ident, String name)
    {
        mIdent = ident;
        mName = name;
    }


    /**
     * Obtain the integer value of the enumeration.
     * The integer value is unique and can, e.g., be used for switch operations.
     *
     * @return The integer value of the enumeration.
     */
    public int getIdent()
    {
        return mIdent;
    }


    /**
     * The name of the Enumeration that can be used for output when toString() is called.
     *
     * @return The name of the Enumeration.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Return the name for this enumeration instance.
     *
     * @return The name of this enumeration instance (not the value!).
     */
    public String toString()
    {
        return mName;
    }

    /**
     * Implements the hashCode of Object that must be the same as long as two objects are equal.
     *
     * @return The enumeration instance ident (which is unique).
     *
     * @see Object#hashCode()
     */
    public int hashCode()
    {
        // Consistent with equals, because equal instances share the ident. Instances of different
        // classes with the same ident share a hash code but stay unequal.
        return mIdent;
    }

    /**
     * Equal only for the same runtime class name and the same ident. Because names are compared
     * rather than Class objects, same-named classes from different class loaders also compare
     * equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof Enumeration)
        {
            Enumeration other = (Enumeration) o;
            String className = getClass().getName();
            String otherClassName = o.getClass().getName();
            return className.equals(otherClassName) && other.mIdent == mIdent;
        }
        return false;
    }
}

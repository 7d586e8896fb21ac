/*
 * Typed constant for a barcode engine, pairing an integer ident with a display name. The
 * constructor is private, and the only instance this class creates is BARCODE4J. Equality and
 * hashing use the ident alone.
 */
package de.dorrevia.mtext.config;

public class BarcodeEngine
{
    static final int NATIVE_ID = 0;

    static final int BARCODE4J_ID = 1;

    public final static String BARCODE4J_NAME = "BARCODE4J";

    private int mIdent;

    private String mName;

    private BarcodeEngine(int id, String name)
    {
        mIdent = id;
        mName = name;
    }

    @Override
    public String toString()
    {
        return "BarcodeEngine(" + mName + ")";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Derived from the ident only, matching equals; BARCODE4J with ident 1 hashes to 31.
        return prime * mIdent;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(obj == null)
        {
            return false;
        }

        if(getClass() != obj.getClass())
        {
            return false;
        }

        final BarcodeEngine other = (BarcodeEngine) obj;
        // The name is not compared, so two engines with the same ident are equal whatever their
        // names.
        if(mIdent != other.mIdent)
        {
            return false;
        }

        return true;
    }

    public int getIdent()
    {
        return mIdent;
    }

    public String getName()
    {
        return mName;
    }

    public static final BarcodeEngine BARCODE4J = new BarcodeEngine(BARCODE4J_ID, BARCODE4J_NAME);
}

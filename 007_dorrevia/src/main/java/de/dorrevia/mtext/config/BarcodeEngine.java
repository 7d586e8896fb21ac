/*
 * Defines barcode engines as fixed instances with a numeric ident and a name; with the constructor
 * private, the BARCODE4J constant is the only instance the shown code creates.
 */
package de.dorrevia.mtext.config;

public class BarcodeEngine
{
    private BarcodeEngine(int id, String name)
    {
        mIdent = id;
        mName = name;
    }
    public String toString()
    {
        return "BarcodeEngine("+mName+")";
    }
    /**
     * Equality and hash use only mIdent and ignore the name; BARCODE4J, ident 1, hashes to 31.
     */
    public int hashCode()
    {
        final int PRIME = 31;
        return PRIME * this.mIdent;
    }
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final BarcodeEngine other = (BarcodeEngine)obj;
        if (mIdent != other.mIdent) return false;
        return true;
    }

    static final int NATIVE_ID = 0;
    static final int BARCODE4J_ID = 1;
    public static final String BARCODE4J_NAME = "BARCODE4J";

    private int mIdent;
    private String mName;

    public int getIdent() {
        return mIdent;
    }

    public String getName() {
        return mName;
    }

    public static final BarcodeEngine BARCODE4J = new BarcodeEngine(BARCODE4J_ID,BARCODE4J_NAME);
}

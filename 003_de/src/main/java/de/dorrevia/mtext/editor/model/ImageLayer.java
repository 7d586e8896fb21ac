/*
 * Closed set of two image layers, image and barcode, used as a property value; the private
 * constructor means the two constants are the only instances. The stored form is the numeric ident
 * returned by getAsString, while toString and toMTextString give the name. fromString accepts
 * either form and returns IMAGE for anything it does not recognise.
 */
package de.dorrevia.mtext.editor.model;

public class ImageLayer implements IPropertyValue
{
    public static final int ID_IMAGE = 0;
    public static final int ID_BARCODE = 1;

    public static final ImageLayer IMAGE = new ImageLayer(ID_IMAGE, "Image");
    public static final ImageLayer BARCODE = new ImageLayer(ID_BARCODE, "Barcode");

    private final int mIdent;
    private final String mName;

    private ImageLayer(final int ident, final String name)
    {
        mIdent = ident;
        mName = name;
    }

    String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Equality and hashCode depend only on the ident, which maps one-to-one to the two
        // constants.
        if (o instanceof ImageLayer)
        {
            final ImageLayer other = (ImageLayer) o;
            if (other.mIdent == mIdent)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return mIdent;
    }

    public int getIdent()
    {
        return mIdent;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    @Override
    public String getAsString()
    {
        return String.valueOf(mIdent);
    }

    public static ImageLayer fromIdent(final int value)
    {
        switch (value)
        {
        case ID_IMAGE:
            return IMAGE;
        case ID_BARCODE:
            return BARCODE;
        // Unknown idents, for example 7 or -1, map to IMAGE instead of failing.
        default:
            return IMAGE;
        }
    }

    public static ImageLayer fromString(final String value)
    {
        try
        {
            return ImageLayer.fromIdent(Integer.parseInt(value));
        }
        catch (final NumberFormatException e)
        {
            // A non-numeric value, including null, which makes parseInt throw
            // NumberFormatException, is matched against the exact case-sensitive names: "Barcode"
            // gives BARCODE, while "barcode" or null falls through to IMAGE.
            if (IMAGE.getName().equals(value))
            {
                return IMAGE;
            }
            else if (BARCODE.getName().equals(value))
            {
                return BARCODE;
            }
        }
        return IMAGE;
    }

    @Override
    public String toMTextString()
    {
        return mName;
    }
}

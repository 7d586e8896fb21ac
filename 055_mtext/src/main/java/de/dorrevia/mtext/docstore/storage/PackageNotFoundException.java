/*
 * A NotFoundException for a missing package; each of the four constructors passes its message and
 * cause to the superclass unchanged.
 */
package de.dorrevia.mtext.docstore.storage;

public class PackageNotFoundException
    extends NotFoundException
{
    public PackageNotFoundException ( String text )
    {
        super ( text );
    }

    public PackageNotFoundException ( String text, Exception exception )
    {
        super ( text, exception );
    }

    public PackageNotFoundException ()
    {
        super ();
    }

    public PackageNotFoundException ( Exception exception )
    {
        super ( exception );
    }
}

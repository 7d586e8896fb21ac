/*
 * Returns the PackageDatabase of a DocumentDatabase that implements PackageDatabaseProvider; any
 * other argument, null included, raises IllegalArgumentException, because instanceof is false for
 * null.
 */
package de.dorrevia.mtext.docstore.storage;

public class PackageDatabaseFactory
{
    public static PackageDatabase getPackageDatabase ( DocumentDatabase documentDatabase )
    {
        if ( documentDatabase instanceof PackageDatabaseProvider )
        {
            return ( ( PackageDatabaseProvider )documentDatabase ).getPackageDatabase ();
        }
        else
        {
            throw new IllegalArgumentException ( "Argument documentDatabase has to be instance of " +
                "PackageDocumentProvider" );
        }
    }
}

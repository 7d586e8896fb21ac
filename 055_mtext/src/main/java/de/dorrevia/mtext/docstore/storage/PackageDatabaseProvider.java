/*
 * Lets a DocumentDatabase hand its PackageDatabase to PackageDatabaseFactory.
 */
package de.dorrevia.mtext.docstore.storage;

public interface PackageDatabaseProvider
{
    public PackageDatabase getPackageDatabase ();
}

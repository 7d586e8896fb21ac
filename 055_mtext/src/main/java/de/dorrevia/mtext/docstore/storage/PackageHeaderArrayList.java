/*
 * A raw ArrayList with typed helpers: getHeader casts on read, so a non-PackageHeader added
 * through the inherited add throws ClassCastException there.
 */
package de.dorrevia.mtext.docstore.storage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of package headers.
 */

public class PackageHeaderArrayList
    extends ArrayList
    implements Serializable
{
    public PackageHeader getHeader ( int n )
    {
        return ( PackageHeader )super.get ( n );
    }

    public void addHeader ( PackageHeader header )
    {
        super.add ( header );
    }
}

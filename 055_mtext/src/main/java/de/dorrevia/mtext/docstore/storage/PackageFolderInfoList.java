/*
 * A typed wrapper around a Vector of PackageFolderInfo that takes PackageFolderInfo arguments and
 * casts on the way out. The Vector is protected, so a subclass that stores other types would make
 * get, remove, set and toArray throw ClassCastException. Each call goes to the synchronized
 * Vector, but a sequence of calls is not atomic.
 */
package de.dorrevia.mtext.docstore.storage;

import java.util.Vector;

public class PackageFolderInfoList
{
    protected Vector data;

    public PackageFolderInfoList ()
    {
        data = new Vector ();
    }

    public PackageFolderInfoList ( int initialCapacity )
    {
        data = new Vector ( initialCapacity );
    }

    public void add ( int index, PackageFolderInfo element )
    {
        data.add ( index, element );
    }

    public boolean add ( PackageFolderInfo o )
    {
        return data.add ( o );
    }

    public void clear ()
    {
        data.clear ();
    }

    public boolean contains ( PackageFolderInfo elem )
    {
        return data.contains ( elem );
    }

    public void ensureCapacity ( int minCapacity )
    {
        data.ensureCapacity ( minCapacity );
    }

    public PackageFolderInfo get ( int index )
    {
        return ( PackageFolderInfo )data.get ( index );
    }

    public int indexOf ( PackageFolderInfo elem )
    {
        return data.indexOf ( elem );
    }

    public boolean isEmpty ()
    {
        return data.isEmpty ();
    }

    public int lastIndexOf ( PackageFolderInfo elem )
    {
        return data.lastIndexOf ( elem );
    }

    public PackageFolderInfo remove ( int index )
    {
        return ( PackageFolderInfo )data.remove ( index );
    }


    public PackageFolderInfo set ( int index, PackageFolderInfo element )
    {
        return ( PackageFolderInfo )data.set ( index, element );
    }

    public int size ()
    {
        return data.size ();
    }

    /**
     * Copies element by element into an array sized to the current count, casting each one, so the
     * result is typed PackageFolderInfo[]; an empty list gives a zero-length array.
     */
    public PackageFolderInfo[] toArray ()
    {
        PackageFolderInfo[] result = new PackageFolderInfo[ data.size () ];

        for ( int index = 0; index < result.length; index++ )
        {
            result[ index ] = ( PackageFolderInfo )data.get ( index );
        }

        return result;
    }

    public void trimToSize ()
    {
        data.trimToSize();
    }
}

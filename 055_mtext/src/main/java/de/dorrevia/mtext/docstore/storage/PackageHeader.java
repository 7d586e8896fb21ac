/*
 * A mutable descriptor of one package: the id is fixed at construction, and every other attribute
 * is set afterwards, starting at -1 or null. Equality and hashing use only the package id, so
 * headers with the same id but different folders or versions are equal, and a set keyed by headers
 * keeps only one of them.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.docstore.model.DocumentUser;

import java.util.Date;

/**
 * Constants and structs for packages
 */

public class PackageHeader
{
    public static final long PACKAGE_ID_UNKNOWN = -1;

    protected long packageId = PACKAGE_ID_UNKNOWN;
    protected long folderId = -1;
    protected long mVersion = -1;
    /**
     * Stays PackageGroup.GROUP_ID_UNKNOWN (-1) until setActivationGroup assigns a group id.
     */
    protected long mActivationGroup = PackageGroup.GROUP_ID_UNKNOWN;
    protected PackageType type = null;
    protected DocumentUser createdBy = null;
    protected Date creationDate = null;
    protected Date activateDate = null;

    public PackageHeader ( long packId )
    {
        packageId = packId;
    }

    public long getPackageId ()
    {
        return packageId;
    }

    public PackageType getPackageType ()
    {
        return type;
    }

    public void setPackageType ( PackageType type )
    {
        this.type = type;
    }

    public long getFolderId ()
    {
        return folderId;
    }

    public void setFolderId ( long folderId )
    {
        this.folderId = folderId;
    }

    public long getVersionNumber ()
    {
        return mVersion;
    }

    public void setVersionNumber ( long value )
    {
        mVersion = value;
    }

    public DocumentUser getCreatedBy ()
    {
        return createdBy;
    }

    public void setCreatedBy ( DocumentUser user )
    {
        createdBy = user;
    }

    public Date getCreationDate ()
    {
        return creationDate;
    }

    public void setCreationDate ( Date date )
    {
        creationDate = date;
    }

    public Date getActivationDate ()
    {
        return activateDate;
    }

    public void setActivationDate ( Date date )
    {
        activateDate = date;
    }

    public long getActivationGroup ()
    {
        return mActivationGroup;
    }

    public void setActivationGroup ( long value )
    {
        mActivationGroup = value;
    }

    public boolean equals ( Object obj )
    {
        if ( obj instanceof PackageHeader )
        {
            return ( ( PackageHeader )obj ).getPackageId () == packageId;
        }
        else
        {
            return false;
        }
    }

    public int hashCode ()
    {
        // The narrowing cast keeps the low 32 bits, so ids 1 and 4294967297 share a hash code;
        // equal ids still hash equally, which keeps the equals contract.
        return ( int )packageId;
    }
}

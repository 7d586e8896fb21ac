/*
 * Holds the record for one package: an id fixed at construction, plus a folder id, version number,
 * activation group, package type, creator and dates that are filled in through setters. Numeric
 * fields start at -1 and object fields at null until they are set. Equality and hash code depend
 * only on the package id, so two headers with the same id match in sets and maps even when their
 * other fields differ.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.docstore.model.DocumentUser;

import java.util.Date;

/**
 * PackageHeader - packageId, folderId and additional informations
 * 
 */

public class PackageHeader
{
	public static final long PACKAGE_ID_UNKNOWN = -1;
	
	protected long packageId = -1L; /*Id of a package*/
	protected long folderId = -1L; /*Id of affected repository of package*/
	protected long mVersion = -1L; /*VersionNumber*/
	protected long mActivationGroup = -1L;    /* group with that this package is activated */
	/**
	 * Stays null until setPackageType is called, so getPackageType can return null.
	 */
	protected PackageType type = null;
	
	protected DocumentUser createdBy = null; /*Creator as DocumentUser*/
	protected Date creationDate = null; /*CreationDate of a package*/
	protected Date activateDate = null; /*ActivationDate of a package*/
	
	public PackageHeader(long packId)
	{
		packageId = packId;
	}
	
	public long getPackageId()
	{
		return packageId;
	}
   
    public PackageType getPackageType()
    {
        return type;
    }
    
    public void setPackageType(PackageType pType)
    {
        type = pType;
    }
		
	public long getFolderId()
	{
		return folderId;
	}
	
	public void setFolderId(long pVal)
	{
		folderId = pVal;
	}
	
    public long getVersionNumber()
    {
        return mVersion;
    }
   
    public void setVersionNumber(long pVal)
    {
        mVersion = pVal;
    }
	
	public DocumentUser getCreatedBy()
	{
		return createdBy;
	}
	
	public void setCreatedBy(DocumentUser user)
	{
		createdBy = user;
	}
	
	public Date getCreationDate()
	{
		return creationDate;
	}
	
	public void setCreationDate(Date date)
	{
		creationDate = date;
	}
	
	public Date getActivationDate()
	{
		return activateDate;
	}
	
	public void setActivationDate(Date date)
	{
		activateDate = date;
	}
	
	public long getActivationGroup()
	{
	    return mActivationGroup;
	}
	
	public void setActivationGroup(long pValue)
	{
	    mActivationGroup = pValue;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PackageHeader)
		{
			PackageHeader header = (PackageHeader) obj;
			// Only the id is compared; folder, version, creator and dates play no part.
			if (header.getPackageId() == this.packageId)
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// The cast keeps only the low 32 bits of the id, so equal ids always give equal hashes.
		return (int) packageId;
	}
}

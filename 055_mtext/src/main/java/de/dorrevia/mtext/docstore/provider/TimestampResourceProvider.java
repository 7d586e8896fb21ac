/*
 * Pins a default point in time onto requests that carry no validAt of their own, then passes every
 * call to the decorated provider. getValidAt makes the choice. By default it fills in the stored
 * timestamp for every null validAt. With ignoreDocumentTimestamp set, it fills it in only when
 * there is no base folder or when the base or the document's folder is a library subfolder, and
 * otherwise lets null through. The timestamp can be changed at runtime, and the change affects all
 * later calls.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class TimestampResourceProvider extends ResourceProviderDecorator {
	private Date mTimestamp;
	/**
	 * When true, the stored timestamp applies only to library content or to calls without a base
	 * folder.
	 */
	private final boolean mIgnoreDocumentTimestamp;
	
	public TimestampResourceProvider(Date timestamp) {
		this(timestamp, false);
	}

	public TimestampResourceProvider(Date timestamp, boolean ignoreDocumentTimestamp) {
		mTimestamp = timestamp;
		mIgnoreDocumentTimestamp = ignoreDocumentTimestamp;
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name,
		ResourceType resourceType, String password, Date validAt, String versionHash)
		throws ProviderException
	{
		return super.loadResource(base, name, resourceType, password, getValidAt(validAt, base, name), versionHash);
	}

	@Override
	public <T extends IResource> void loadResources(FolderName base, DocumentName name,
		ResourceType resourceType, String password, Date validAt, Collection<T> result)
		throws ProviderException
	{
		super.loadResources(base, name, resourceType, password, getValidAt(validAt, base, name), result);
	}

	@Override
	public void listResources(IResourceInfoCollection result,
		FolderName base, String namePrefix, ResourceType resourceType,
		Date validAt, boolean recurseSubdirectories, Locale locale)
		throws ProviderException
	{
		super.listResources(result, base, namePrefix, resourceType, getValidAt(validAt, base, null), recurseSubdirectories, locale);
	}

	@Override
	public void listProjectResources(IResourceInfoCollection result,
		FolderName base, String namePrefix, ResourceType resourceType,
		Date validAt, boolean recurseSubdirectories, Locale locale)
		throws ProviderException
	{
		super.listProjectResources(result, base, namePrefix, resourceType, getValidAt(validAt, base, null), recurseSubdirectories, locale);
	}

	/**
	 * A caller's non-null validAt always wins. Example with the ignore flag set: validAt null,
	 * base a normal project folder, name in a library subfolder gives mTimestamp; the same call
	 * with name null returns null.
	 */
	private Date getValidAt(Date validAt, FolderName base, DocumentName name) {
		if (validAt == null) {
			if (!mIgnoreDocumentTimestamp)
				return mTimestamp;

			if (base == null || base.isLibrarySubfolder())
				return mTimestamp;

			if (name != null && name.getFolderName() != null && name.getFolderName().isLibrarySubfolder())
				return mTimestamp;
		}
		return validAt;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public ResourceVersion findValidVersion(DocumentName name,
			ResourceType resourceType, Date validAt, String versionHash)
			throws ProviderException {
		// Passes a null base, so with a null validAt this call gets mTimestamp whether or not the
		// ignore flag is set.
		return super.findValidVersion(name, resourceType, getValidAt(validAt, null, name), versionHash);
	}
}

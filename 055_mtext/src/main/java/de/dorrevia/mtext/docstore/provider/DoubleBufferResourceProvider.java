/*
 * Puts a local provider in front of a remote one as a per-folder mirror. Before a folder is read
 * locally, verifyFolderSync compares the folder versions on both sides. If they differ, it aligns
 * the local resource entries and subfolders with the remote ones and copies the remote version
 * over. Loads without validAt from an absolute folder, and non-recursive listings, are then served
 * locally, and a local load miss is fetched remotely and written into local storage.
 * mVerifiedFolders records which folders are in sync and is guarded by a class-wide lock; writes
 * through getSimpleStorage remove entries from it, so the folder resyncs on next use.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.InputStream;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.stream.StreamSource;

public class DoubleBufferResourceProvider extends ResourceProviderDecorator
{
	
	/**
	 * A set that stores each element as both key and value, so get returns the stored element
	 * equal to the argument. verifyFolderSync uses this to fetch the local ResourceInfo that
	 * matches a remote one and read its local version number.
	 */
	private static class HashMapCollection<T> extends AbstractSet<T> implements Collection<T>
	{
		private final HashMap<T,T> mMap = new HashMap<T, T>();

		public int size()
		{
			return mMap.size();
		}
		
		public boolean contains(Object o)
		{
			return mMap.containsKey(o);
		}
		
		public Iterator<T> iterator()
		{
			return mMap.keySet().iterator();
		}
		
		public Object[] toArray()
		{
			return mMap.keySet().toArray();
		}
		
		public <E> E[] toArray(E[] a)
		{
			return mMap.keySet().toArray(a);
		}
		
		public boolean add(T e)
		{
			return mMap.put(e, e) == null;
		}
		
		public boolean remove(Object o)
		{
			return mMap.remove(o) != null;
		}
		
		public void clear()
		{
			mMap.clear();
		}
		
		public T get(T key)
		{
			return mMap.get(key);
		}
	}
	
	private final IResourceProvider mLocalProvider;
	
	/**
	 * Maps each folder whose local copy was checked to the remote folder version seen at that
	 * time. It is only touched while holding the class-level lock, which every instance shares.
	 */
	private final HashMap<FolderName,Long> mVerifiedFolders 	= new HashMap<FolderName,Long>();
	
	/**
	 * Set to false for good when either side lacks folder versioning or the local side lacks
	 * storage. After that, every sync check returns false and all calls go to the remote provider.
	 */
	private boolean mDoubleBufferSupported = true;
	
	public DoubleBufferResourceProvider(IResourceProvider remote, IResourceProvider local)
	{
		super(remote);
		
		mLocalProvider = local;
	}
	
	/**
	 * Builds the local version tag from a remote document id and version as (documentId << 3) +
	 * versionId, made non-negative and truncated to int. Example: documentId 5 and versionId 2
	 * give 40 + 2 = 42. An int result of Integer.MIN_VALUE is mapped to 1.
	 */
	private long hash(long documentId, long versionId)
	{
		long result = Math.abs((documentId << 3) + versionId);
		int intResult = Math.abs((int) result);
		return intResult == Integer.MIN_VALUE ? 1 : intResult;
	}

	/**
	 * Returns true when the local copy of this single folder level may be used. A resync runs only
	 * when the local and remote folder versions differ: resources and direct subfolders are
	 * compared, the local side is changed to match, and the local folder version is then set to
	 * the remote one. In both cases the remote version is recorded, so later calls skip the
	 * version reads until the folder is unverified.
	 */
	private boolean verifyFolderSync(FolderName folder) throws ProviderException
	{
		if (!mDoubleBufferSupported || folder == null)
			return false;
		
		synchronized (DoubleBufferResourceProvider.class)
		{
			if (!mVerifiedFolders.containsKey(folder))
			{
				IFolderVersioningProvider remote = super.getFolderVersioningProvider();
				IFolderVersioningProvider local  = mLocalProvider.getFolderVersioningProvider();
				
				IResourceStorage localStorage 	= mLocalProvider.getStorage();
				
				if (remote == null || local == null || localStorage == null)
				{
					mDoubleBufferSupported = false;
					return false;
				}
				
				long remoteVersion = remote.getFolderVersion(folder, true); 
				long localVersion  = local.getFolderVersion(folder, true);

				if (localVersion != remoteVersion)
				{
					HashSet<ResourceInfo> remoteResources = new HashSet<ResourceInfo>();
					getDecorated().listResources(remoteResources, folder, null, ResourceType.GENERIC, null, false, null);

					HashMapCollection<ResourceInfo> localResources = new HashMapCollection<ResourceInfo>();
					mLocalProvider.listResources(localResources, folder, null, ResourceType.GENERIC, null, false, null);

					for (ResourceInfo resource : remoteResources)
					{
						ResourceInfo localResource = localResources.get(resource);
						
						// A local entry is replaced when it is missing, or when its version is
						// nonzero and differs from hash of the remote document id and version; a
						// local version of 0 is left alone. The replacement keeps title,
						// description and type but carries no content.
						if (localResource == null || 
								localResource.getVersionNumber() != 0 &&
								localResource.getVersionNumber() != hash(resource.getDocumentId(), resource.getVersionNumber()))
						{
							localStorage.storeResource(resource.getFullName(), 
									resource.getTitle(), resource.getDescription(), resource.getResourceType(), 
									IResourceStorage.NO_CONTENT_INPUTSTREAM, null, null);
						}
						// Removing each matched entry leaves only local-only resources for the
						// deletion loop below.
						localResources.remove(resource);
					}
					
					for (ResourceInfo resource : localResources)
					{
						if (!remoteResources.contains(resource))
							localStorage.deleteResource(resource.getFullName());
					}
					
					FolderName[] remoteFolders;
					
					try
					{
						remoteFolders = getDecorated().listSubfolders(folder, false);
					}
					catch (ProviderException e)
					{
						// A remote folder that does not exist counts as having no subfolders. Any
						// other provider failure propagates and leaves the folder unverified.
						Throwable cause = e.getCause();
						if (!(cause instanceof FolderNotFoundException))
							throw e;
						remoteFolders = new FolderName[0];
					}
					
					FolderName[] localFolders;
					try
					{
						localFolders = mLocalProvider.listSubfolders(folder, false);
					}
					catch (ProviderException e)
					{
						Throwable cause = e.getCause();
						if (!(cause instanceof FolderNotFoundException))
							throw e;
						localFolders = new FolderName[0];
						
						// The folder is missing locally, so it is created before its subfolders
						// are added.
						localStorage.createFolder(folder);
					}
					
					HashSet<FolderName> localFolderSet = new HashSet<FolderName>();
					for (FolderName folderName : localFolders)
						localFolderSet.add(folderName);
					
					// Subfolders found on both sides are taken out of the set, so what remains
					// afterwards exists only locally and is removed.
					for (FolderName folderName : remoteFolders)
					{
						if (localFolderSet.contains(folderName))
							localFolderSet.remove(folderName);
						else
							localStorage.createFolder(folderName);
					}
					
					for (FolderName folderName : localFolderSet)
						localStorage.removeFolder(folderName);
					
					// Set only after resources and subfolders match, so a failure above keeps the
					// old local version and a later call retries the sync.
					local.setFolderVersion(folder, remoteVersion);
				}
				
				mVerifiedFolders.put(folder, remoteVersion);
			}
		}
		
		return true;
	}
	
	/**
	 * Drops the sync marker of each folder, under the same class lock as verifyFolderSync.
	 */
	private void unverifyFolders(FolderName... folders)
	{
		synchronized (DoubleBufferResourceProvider.class)
		{
			for (FolderName folder : folders)
				mVerifiedFolders.remove(folder);
		}
	}
	
	/**
	 * Content documents supply their compressed data stream and other resources the input stream
	 * of their StreamSource; anything else yields null.
	 */
	private InputStream getResourceContent(IResource resource, ResourceType resourceType) throws Content.ContentCompressionException
	{
		if (resource instanceof IContentDocumentResource)
		{
			Content content = ((IContentDocumentResource) resource).getContent();
			return content.getCompressedDataStream();
		}
		else if (resource.getSource() instanceof StreamSource)
		{
			StreamSource streamSource = (StreamSource) resource.getSource();
			InputStream inputStream = streamSource.getInputStream();
			if (inputStream != null)
				return inputStream;
		}
		
		return null;
	}
	
	@Override
	public IResource loadResource(FolderName base, DocumentName name,
			ResourceType resourceType, String password, Date validAt, String versionHash) throws ProviderException
	{
		FolderName folder = name.getFolderName();
		// Only loads without validAt from absolute folders that pass the sync check are served
		// locally; everything else goes to the remote provider.
		if (validAt == null && folder != null && folder.isAbsolute() && verifyFolderSync(folder))
		{
			try
			{
				return mLocalProvider.loadResource(base, name, resourceType, password, validAt, versionHash);
			}
			catch (ResourceNotFoundException e)
			{
				// A local miss is filled from the remote provider and stored locally, tagged with
				// hash of its document id and version, so a later sync can tell whether the entry
				// is still current.
				IResource result = super.loadResource(base, name, resourceType, password, validAt, versionHash);
				long hash = hash(result.getDocumentId(), result.getVersionNumber());
				try
				{
					mLocalProvider.getStorage().storeResource(result.getName(), null, null, result.getResourceType(),
						getResourceContent(result, result.getResourceType()), null, null, hash, result.getContentHash(false));
				}
				catch (Content.ContentCompressionException ex)
				{
					throw new ProviderException(ex);
				}
				// The stream was read into the local cache, so a fresh instance is returned.
				if (!(result instanceof IContentDocumentResource) && result.getSource() instanceof StreamSource)
					return super.loadResource(base, name, resourceType, password, validAt, versionHash);
				
				return result;
			}
		}
		
		return super.loadResource(base, name, resourceType, password, validAt, versionHash);
	}

	@Override
	public void listResources(IResourceInfoCollection collection,
			FolderName base, String namePrefix, ResourceType resourceType, Date validAt,
			boolean recurseSubdirectories, Locale locale)
			throws ProviderException
	{
		// Recursive listings always go to the remote provider, because the sync covers a single
		// folder level.
		if (!recurseSubdirectories && verifyFolderSync(base))
			mLocalProvider.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		else
			super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
	}

	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive)
			throws ProviderException, ResourceNotFoundException
	{
		// Follows the same rule as listResources: only non-recursive listings of a synced folder
		// are answered locally.
		if (!recursive && verifyFolderSync(folder))
			return mLocalProvider.listSubfolders(folder, recursive);

		return super.listSubfolders(folder, recursive);
	}

	@Override
	public IFolderVersioningProvider getFolderVersioningProvider()
	{
		// Wraps the remote folder versioning. Writes pass straight through, and reads may be
		// answered from mVerifiedFolders. A fresh read that disagrees with the recorded version
		// drops the verification, so the next access resyncs.
		final IFolderVersioningProvider parent = super.getFolderVersioningProvider();
		return new IFolderVersioningProvider()
		{
			@Override
			public void setFolderVersion(FolderName folder, long version)
					throws ProviderException
			{
				parent.setFolderVersion(folder, version);
			}
			
			@Override
			public long getFolderVersion(FolderName folder, boolean allowCachedValue)
					throws ProviderException
			{
				// When cached values are allowed, a recorded verified version is used instead of
				// asking the remote side.
				if (allowCachedValue)
				{
					Long result;
					synchronized (DoubleBufferResourceProvider.class)
					{
						result = mVerifiedFolders.get(folder);
					}
					if (result != null)
						return result;
					return parent.getFolderVersion(folder, allowCachedValue);
				}
				
				long result = parent.getFolderVersion(folder, allowCachedValue);
				synchronized (DoubleBufferResourceProvider.class)
				{
					Long cached = mVerifiedFolders.get(folder);
					// The Long is unboxed here, so this is a numeric comparison.
					if (cached != null && cached != result)
						mVerifiedFolders.remove(folder);
				}
				return result;
			}
		};
	}

	@Override
	public ISimpleResourceStorage getSimpleStorage()
	{
        final ISimpleResourceStorage parent = super.getSimpleStorage();
		// Each write first drops the verification of the affected folders, so the next local read
		// resyncs from the remote side.
		return new ISimpleResourceStorage()
		{
			@Override
			public void storeResource(DocumentName name, String title, String description,
					ResourceType resourceType, Content content)
					throws ProviderException
			{
				unverifyFolders(name.getFolderName());
				parent.storeResource(name, title, description, resourceType, content);
			}
			
			@Override
			public void storeDescription(DocumentName documentName, ResourceType resourceType,
					String description) throws ProviderException
			{
				unverifyFolders(documentName.getFolderName());
				parent.storeDescription(documentName, resourceType, description);
			}
			
			@Override
			public void removeFolder(FolderName folder) throws ProviderException
			{
				// Removing a folder also changes its parent's subfolder list.
				unverifyFolders(folder, folder.getParentName());
				parent.removeFolder(folder);
			}
			
			@Override
			public void deleteResource(DocumentName name) throws ProviderException
			{
				unverifyFolders(name.getFolderName());
				parent.deleteResource(name);
			}
			
			@Override
			public void createFolder(FolderName folder, String name) throws ProviderException
			{
				// Creating a folder also changes its parent's subfolder list.
				unverifyFolders(folder, folder.getParentName());
				parent.createFolder(folder, name);
			}
		};
	}
}

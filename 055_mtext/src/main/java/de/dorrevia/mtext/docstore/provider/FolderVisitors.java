/*
 * Provides FolderVisitor implementations that apply one lookup to each directory a caller walks
 * through; visit returns true to continue and false to stop. Every visitor holds a provider, a
 * resource type and validAt. Those given a DocumentName resolve it against the visited directory
 * with ResolvingUtil and pass a null base. Results build up inside the visitor and are read with
 * getResult once the walk ends. LoadResource and ResolveResourceName stop at the first hit and
 * ProjectInReferenced at the first matching directory, while ListResources and LoadResourceList
 * visit every directory.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FolderVisitors
{
	/**
	 * The private constructor means the class only groups the nested visitors.
	 */
	private FolderVisitors()
	{	
	}

	private static abstract class AbstractVisitor implements FolderVisitor
	{
		protected final IResourceProvider 	mResourceProvider;
		protected final ResourceType 		mResourceType;
		protected final Date 				mValidAt;
		
		protected AbstractVisitor(IResourceProvider resourceProvider, ResourceType resourceType, Date validAt)
		{
			mResourceProvider 	= resourceProvider;
			mResourceType		= resourceType;
			mValidAt			= validAt;
		}		
	}
	
	public static final class LoadResource extends AbstractVisitor
	{
		private final DocumentName mName;
		private final String mPassword;
		private IResource mResult;
		
		public LoadResource(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType, 
				Date validAt, String password)
		{
			super(resourceProvider, resourceType, validAt);

			mName		 = name;
			mPassword	 = password;
		}

		public boolean visit(FolderName directory) throws ProviderException
		{
			DocumentName resolvedName = ResolvingUtil.resolveName(directory, mName);
			// Each visit overwrites mResult, so after the walk it holds the first hit, or null if
			// no directory had the resource.
			mResult = mResourceProvider.tryLoadResource(null, resolvedName, mResourceType, mPassword, mValidAt);

			// if we got a hit we stop here else continue trying...  
			return mResult == null;
		}
		
		public IResource getResult()
		{
			return mResult;
		}		
	}
	
	public static final class ListResources extends AbstractVisitor
	{
		private final IResourceInfoCollection mCollection;
		private final String mPrefix;
		private final boolean mRecurseSubdirectories;
		private final Locale mLocale;
		
		public ListResources(IResourceProvider resourceProvider, IResourceInfoCollection collection, String prefix, ResourceType resourceType, 
				Date validAt, boolean recurseSubdirectories, Locale locale)
		{
			super(resourceProvider, resourceType, validAt);
			mPrefix				= prefix;
			mCollection 		= collection;
			mRecurseSubdirectories = recurseSubdirectories;
			mLocale				= locale;
		}

		public boolean visit(FolderName directory) throws ProviderException
		{
			// The listing uses the directory returned by getWithoutFragments. Results from every
			// directory go into the one shared collection, because visit always continues.
			directory = directory.getWithoutFragments();
			mResourceProvider.listResources(mCollection, directory, mPrefix, mResourceType, 
					mValidAt, mRecurseSubdirectories, mLocale);
			return true;
		}
	}	
	
	public static final class LoadResourceList<T extends IResource> extends AbstractVisitor
	{
		private final DocumentName mName;
		private final String mPassword;
		private final List<T> mResult = new ArrayList<T>();

		public LoadResourceList(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType, 
				Date validAt, String password)
		{
			super(resourceProvider, resourceType, validAt);
			mName		 = name;
			mPassword	 = password;
		}

		@SuppressWarnings("unchecked")
		public boolean visit(FolderName directory) throws ProviderException
		{
			DocumentName resolvedName = ResolvingUtil.resolveName(directory, mName);
			IResource resource = mResourceProvider.tryLoadResource(null, resolvedName, mResourceType, mPassword, mValidAt);
			// The cast is unchecked, so a T that does not match the loaded resources fails only
			// later, when list elements are used as T.
			if (resource != null)
				mResult.add((T) resource);

			return true;		// continue
		}
		
		public List<T> getResult()
		{
			return mResult;
		}
	}	

	public static final class ResolveResourceName extends AbstractVisitor
	{
		private final DocumentName mName;
		private DocumentName mResult;
		
		ResolveResourceName(IResourceProvider resourceProvider, DocumentName name, ResourceType resourceType, 
				Date validAt)
		{
			super(resourceProvider, resourceType, validAt);
			mName		 = name;
		}

		public boolean visit(FolderName directory) throws ProviderException
		{
			DocumentName resolvedName = ResolvingUtil.resolveName(directory, mName);
			// A null from resolveResourceName means the name was not found here and keeps the walk
			// going; getResult stays null if nothing resolves.
			mResult = mResourceProvider.resolveResourceName(null, resolvedName, mResourceType, mValidAt);

			// if we got a hit we stop here else continue trying...  
			return mResult == null;
		}
		
		public DocumentName getResult()
		{
			return mResult;
		}		
	}

	public static final class ProjectInReferenced extends AbstractVisitor
	{
		private final FolderName mName;
		private boolean mResult;
		
		ProjectInReferenced(IResourceProvider resourceProvider, FolderName name, ResourceType resourceType, 
				Date validAt)
		{
			super(resourceProvider, resourceType, validAt);
			mName		 = name;
		}

		public boolean visit(FolderName directory) throws ProviderException
		{
			// Compares the visited directory with mName using equals; getResult stays false if no
			// visited directory matches.
			mResult = directory.equals(mName);

			// if we got a hit we stop here else continue trying...  
			return !mResult;
		}
		
		public boolean getResult()
		{
			return mResult;
		}		
	}
}

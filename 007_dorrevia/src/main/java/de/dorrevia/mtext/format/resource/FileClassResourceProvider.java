package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File and class path based resource provider.
 *
 * <p>
 * Modify root path for resource provider.
 */
public class FileClassResourceProvider extends ResourceLocatorResourceProvider
	{
	/**
	 * Resource store of this provider
	 */
	private FileResourceStore mResourceStore;

	/**
	 * Impl resource store.
	 */
	public static class FileResourceStore extends ResourceLocatorResourceProvider.ResourceStore
		{
		/**
		 * Class path search is on by default.
		 */
		boolean			mSearchClassPath	= true;
		private String[]	mRootPath;
		private long		mLoadDelay	= 0;


		public boolean isSearchClassPath()
			{
			return mSearchClassPath;
			}

		public void setSearchClassPath(boolean searchClassPath)
			{
			mSearchClassPath = searchClassPath;
			}

		/**
		 * Default CTOR
		 *
		 * @param encoding
		 *          text encoding of resources.
		 */
		public FileResourceStore(String encoding)
			{
			super(encoding);
			}

		/**
		 * Sets the root path for relative path references.
		 *
		 * @param rootPath value of rootPath property
		 */
		public void setRootPath(String... rootPath)
			{
			// Caches are dropped only when the root list actually changes; the same paths in the
			// same order keep them.
			if (!Arrays.deepEquals(mRootPath, rootPath))
				{
				mRootPath = rootPath;
				dropCaches();
				}
			}


		/**
		 * Gets the value of loaderDelay property
		 *
		 * @return Current delay in milliseconds
		 */
		public long getLoadDelay()
			{
			return mLoadDelay;
			}

		/**
		 * Sets the loaderDelay property for debugging purposes. If this property
		 * has been set, every file based resource loader will delay the load of
		 * the resource for the specified amount of milliseconds.
		 *
		 * @param loadDelay value of delay property
		 */
		public void setLoadDelay(long loadDelay)
			{
			mLoadDelay = loadDelay;
			}

		@Override
		public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, String versionHash)
				throws ProviderException
			{
			checkLoadDelay();
			name = fixNameExtension(name, resourceType);
			// Roots are consulted only when set. A miss, whether null or FileNotFoundException,
			// falls through to super, which reports the missing resource.
			if (mRootPath != null)
				{
				checkIsAbsolute(name);
				String[] extensions = resourceType.getDefaultExtensions();
				// Types without their own default extensions fall back to the general list, as the
				// class path lookup of the superclass does.
				if (extensions.length == 0)
					extensions = ResourceType.DEFAULT_MTEXT_EXTENSIONS;

				try
					{
					final File file = getResourceFile(resourceType, name.getFolderName(), name.getName(), extensions);
					if (file != null)
						return createResourceFromFile(name, resourceType, file);
					}
				catch (final FileNotFoundException e)
					{
					//super.loadResource(base, name, resourceType, password, validAt, versionHash) will throw the exception
					}
				}
			return super.loadResource(base, name, resourceType, password, validAt, versionHash);
			}

		private IResource createResourceFromFile(DocumentName name, ResourceType resourceType, File file) throws FileNotFoundException, ProviderException
			{
			IResource resource;
			// The stream is closed in finally even when reading fails; a close failure is raised
			// as ProviderException.
			final InputStream in = new FileInputStream(file);
			try
				{
				Content content;
				try
					{
					content = resourceType.isCompressed() ? new Content(in, Compression.ZIP) : new Content(in);
					}
				catch (final IOException e)
					{
					throw new ProviderException(e);
					}
				resource = createResource(name, resourceType, content);
				}
			finally
				{
				try
					{
					in.close();
					}
				catch (final IOException e)
					{
					throw new ProviderException(e);
					}
				}
			return resource;
			}

		@Override
		protected boolean resourceExists(ResourceType resourceType, String result)
			{
			// With class path search off, existence depends only on files under the roots, and is
			// false when no roots are set.
			if (!mSearchClassPath)
				return findFile(result) != null;
			if (mRootPath != null && findFile(result) != null)
				return true;
			return super.resourceExists(resourceType, result);
			}

		/**
		 * List all sub folders of specified folder. The root directory is denoted
		 * by the constant {@link FolderName#LIB_FOLDER_NAME}.
		 *
		 * @param folder Name of folder to list the sub folders for
		 * @param recursive If true, all sub folders recursively will be included in
		 *                  the result
		 * @return list of sub folders
		 * @throws ProviderException if a more general error ocurs.
		 */
		@SuppressFBWarnings("SECPTI")
		@Override
		public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException, ResourceNotFoundException
			{
			List<FolderName> result = new ArrayList<>();
			if (FolderName.LIB_FOLDER_NAME.equals(folder) && mRootPath != null)
				{
				// Each root contributes its "lib" subdirectory if present, else the root itself;
				// results from all roots are concatenated, so a name found in several roots
				// appears several times.
				for (final String root : mRootPath)
					{
					File file = new File(root, "lib");
					if (!file.isDirectory())
						file = new File(root);
					listSubfolders(folder, file, recursive, result);
					}
				return result.toArray(new FolderName[result.size()]);
				}

			File file = findFolder(folder);
			if (file != null)
				{
				listSubfolders(folder, file, recursive, result);
				return result.toArray(new FolderName[result.size()]);
				}

			// An unknown folder yields an empty array, not null.
			return new FolderName[0];
			}

		private void listSubfolders(FolderName folder, File root, boolean recursive, List<FolderName> result)
			{
			// Dot-prefixed directories are skipped, the start directory included.
			if (!root.isDirectory() || root.getName().startsWith("."))
				return;

			for (final File child : root.listFiles())
				{
				if (child.isDirectory() && !child.getName().startsWith("."))
					{
					final FolderName childFolder = new FolderName(folder, child.getName());
					result.add(childFolder);
					if (recursive)
						listSubfolders(childFolder, child, true, result);
					}
				}
			}

		/**
		 * Find file of resource
		 *
		 * @param path
		 * 		 path to search
		 * @return found file or null
		 */
		@SuppressFBWarnings("SECPTI")
		protected File findFile(String path)
			{
			if (mRootPath != null)
				{
				for (final String root : mRootPath)
					{
					// Root and path are joined by plain concatenation, so the separator must come
					// from one of them. The first root holding the file wins, so root order is
					// precedence.
					final File file = new File(root + path);
					if (file.exists())
						return file;
					}
				}
			return null;
			}

		@Override
		protected InputStream getResourceAsStream(String path)
			{
			// With class path search on, streams come only from super and the roots are not read
			// here.
			if (mSearchClassPath)
				return super.getResourceAsStream(path);
			File file = findFile(path);
			if (file == null)
				return null;
			try
				{
				return new FileInputStream(file);
				}
			catch (FileNotFoundException e)
				{
				return null;
				}
			}

		/**
		 * List all resources below a specific folder. The root directory is denoted
		 * by the constant {@link FolderName#LIB_FOLDER_NAME}.
		 *
		 * @param collection Collection to put list of resources to
		 * @param base Name of folder to list the sub folders for
		 * @param prefix optional name prefix of resources to be returned
		 * @param resourceType optional resource type for filtering resources
		 * @param recurseSubdirectories if true is returned list contains all
		 * documents contained in all subfolders
		 * @throws de.dorrevia.mtext.docstore.provider.ProviderException if a more general error ocurs.
		 */
		@Override
		public void listResources(IResourceInfoCollection collection, FolderName base, String prefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException
			{
			// The debug delay also applies to listing.
			checkLoadDelay();
			if (base == null)
				base = FolderName.LIB_FOLDER_NAME;

			File root = findFolder(base);
			// An existing folder under the roots is listed only from the file system; otherwise
			// super lists it.
			if (root != null && root.isDirectory())
				listResources(collection, base, resourceType, prefix, recurseSubdirectories, root);
			else
				super.listResources(collection, base, prefix, resourceType, validAt, recurseSubdirectories, locale);
			}

		/**
		 * Find the folder for the given project
		 *
		 * @param base
		 * 		 name of the project to search.
		 * @return found folder or null but only the first folder will be returned.
		 */
		private File findFolder(FolderName base)
			{
			// The preferred path variant is tried first; when only the other variant exists, the
			// preference flips so later lookups try that one first.
			boolean withLib = mPreferWithLib;
			String path = makeResourcePath(base, "", withLib);
			File result = findFile(path);
			if (result == null)
				{
				path = makeResourcePath(base, "", !withLib);
				result = findFile(path);
				if (result != null)
					mPreferWithLib = !withLib;
				}
			return result;
			}

		private void listResources(IResourceInfoCollection collection, FolderName folder, ResourceType resourceType, String prefix, boolean recurseSubdirectories, File root)
			{
			for (File child : root.listFiles())
				{
				if (child.isFile())
					{
					ResourceType res = ResourceType.fromFilename(child.getName());
					if (matchResourceType(resourceType, res))
						{
						if (prefix == null || child.getName().startsWith(prefix))
							{
							DocumentName resourceName = new DocumentName(folder, child.getName());
							collection.add(new ResourceInfo(0, folder.getProjectFolder(), resourceName, "", "", res, 0, null, ""));
							}
						}
					}
				else if (child.isDirectory() && recurseSubdirectories)
					{
					final FolderName childFolder = new FolderName(folder, child.getName());
					listResources(collection, childFolder, resourceType, prefix, recurseSubdirectories, child);
					}
				}
			}

		/**
		 * Checks if a load delay has been set for debugging purposes. If
		 * a delay has been set, the process sleeps for the specified amount of
		 * time. This method is usually called before loading a resource.
		 */
		private void checkLoadDelay()
			{
			if (mLoadDelay > 0)
				{
				try
					{
					// Sleeps in 1 ms steps mLoadDelay times; an interrupt ends the wait early.
					for (int i = 0; i < mLoadDelay; i++)
						Thread.sleep(1);
					}
				catch (InterruptedException e)
					{
					// ignore
					}
				}
			}

		private File getResourceFile(ResourceType resourceType, FolderName folder, String name, String[] extensions)
			{
			// The exact name is tried first, then each default extension in order; the first hit
			// wins. Each name is looked up in the layout (with or without "/lib") where it exists.
			File file = findFile(getResourcePath(resourceType, folder, name));
			if (file == null)
				for (String extension : extensions)
					{
					file = findFile(getResourcePath(resourceType, folder, name + extension));
					if (file != null)
						return file;
					}
			return file;
			}

		@Override
		public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException
			{
			name = fixNameExtension(name, resourceType);
			DocumentName result = name;
			if (mRootPath != null)
				{
				checkIsAbsolute(name);
				File file = getResourceFile(resourceType, name.getFolderName(), name.getName(), resourceType.getDefaultExtensions());
				// A file found under the roots keeps the name unchanged.
				if (file != null)
					return result;
				}
			return super.resolveResourceName(base, name, resourceType, validAt);
			}


		}

	/**
	 * Initialize resource provider without cache instances.
	 */
	public FileClassResourceProvider()
		{
		this("UTF-8");
		}

	/**
	 * Initialize resource provider without cache instances.
	 *
	 * @param encoding
	 *          text encoding of resources.
	 */
	public FileClassResourceProvider(String encoding)
		{
		this(new FileResourceStore(encoding));
		}

	/**
	 * Initialize resource provider.
	 *
	 * @param encoding
	 *          text encoding of resources.
	 * @param resourceCaches
	 *          resource cache set to use within this provider.
	 */
	public FileClassResourceProvider(String encoding, ResourceCaches resourceCaches)
		{
		this(new FileResourceStore(encoding), resourceCaches);
		}

	/**
	 * Initialize resource provider without cache instances.
	 *
	 * @param fileResourceStore
	 *            resource store to manage the document and image resource data
	 */
	public FileClassResourceProvider(FileResourceStore fileResourceStore)
		{
		super(fileResourceStore);
		mResourceStore = fileResourceStore;
		}

	/**
	 * Initialize resource provider.
	 *
	 * @param fileResourceStore
	 *            resource store to manage the document and image resource data
	 * @param resourceCaches
	 *          resource cache set to use within this provider.
	 */
	public FileClassResourceProvider(FileResourceStore fileResourceStore, ResourceCaches resourceCaches)
		{
		super(fileResourceStore, resourceCaches);
		mResourceStore = fileResourceStore;
		}

	/**
	 * Sets the root path for relative path references.
	 *
	 * @param rootPath
	 *            value of rootPath property
	 */
	public void setRootPath(String... rootPath)
		{
		mResourceStore.setRootPath(rootPath);
		// Provider caches are dropped on every call, even when the store kept its own caches.
		dropCaches();
		}

	/**
	 * Sets the loaderDelay property for debugging purposes. If this property
	 * has been set, every file based resource loader will delay the load of
	 * the resource for the specified amount of milliseconds.
	 *
	 * @param loadDelay
	 *            value of delay property
	 */
	public void setLoadDelay(long loadDelay)
		{
		mResourceStore.setLoadDelay(loadDelay);
		}

	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException
		{
		super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		}

	public boolean isSearchClassPath()
		{
		return mResourceStore.isSearchClassPath();
		}

	public void setSearchClassPath(boolean searchClassPath)
		{
		mResourceStore.setSearchClassPath(searchClassPath);
		}

	public static class Factory implements IResourceProviderFactory
		{

		@Override
		public IResourceProvider newResourceProvider()
			{
			// Creates a UTF-8 provider without cache instances.
			return new FileClassResourceProvider();
			}
		}

	/**
	 * Gets the directory specified by the directory name
	 *
	 * @param folder
	 * 			folder name to get directory for
	 * @return directory or null if not found
	 */
	public File getLocation(FolderName folder)
		{
		// The lookup may flip the store's preference for paths with or without "lib".
		return mResourceStore.findFolder(folder);
		}

	/**
	 * Check all projects in this provider if there are projects contained in multiple root
	 * directories.
	 *
	 * @return map projectname to all locations on file system that contain this project or
	 * an empty map if no problem found.
	 */
	@SuppressFBWarnings("SECPTI")
	public Map<FolderName, List<String>> findDuplicateProjects()
		{
		Map<FolderName, List<String>> duplicates = new HashMap<>();
		Map<FolderName, String> allProjects = new HashMap<> ();
		String[] rootPath = mResourceStore.mRootPath;
		// Without root paths there are no duplicates. The first root only registers its projects;
		// each later root reports projects already seen. For roots A, B, C with project p in A and
		// C, p maps to [A, C]: the first root holding it, then every later one.
		for (int i=0; rootPath != null && i < rootPath.length; i++)
			{
			String root = rootPath[i];
			List<FolderName> projects = new ArrayList<> ();
			File file = new File(root, "lib");
			if (!file.isDirectory())
				file = new File(root);
			mResourceStore.listSubfolders(FolderName.LIB_FOLDER_NAME, file, false, projects);
			if (i > 0)
				{
				for (FolderName project : projects)
					{
					if (allProjects.containsKey(project))
						{
						List<String> duplicate = duplicates.get(project);
						if (duplicate == null)
							{
							duplicate = new ArrayList<> ();
							duplicates.put(project, duplicate);
							duplicate.add(allProjects.get(project));
							}
						duplicate.add(root);
						}
					}
				}
			for (FolderName project : projects)
				{
				if (!allProjects.containsKey(project))
					allProjects.put(project, root);
				}
			}
		return duplicates;
		}
	}

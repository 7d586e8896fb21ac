/*
 * Models a workspace location as a relative directory whose first name is the project, plus an
 * optional resource basename kept without extension, an optional resource type and an optional
 * file-system workspace root. The factories parse model references and backslash-separated folder
 * names, dropping leading backslashes and a leading "library" segment. The same value maps to the
 * document store as a FolderName "\library\<project>" and a DocumentName below the project, and to
 * the file system through toPath. Every instance is immutable; resolve and conversion methods
 * return new instances, and equality compares all four fields, so rooted and unrooted values
 * differ.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.resource.FileClassResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

@SuppressFBWarnings("SECPTI")
public class MPath
{
	private final Path mDirectoryPath;
	private final String mResourceBasename;
	private final ResourceType mResourceType;
	private final Path mWorkscpaceRoot;

	/**
	 * The directory must be non-null and relative, and the basename may not contain a separator;
	 * the workspace root may be null.
	 */
	private MPath(Path workscpaceRoot, Path directoryPath, String resourceBasename, ResourceType resourceType)
	{
		mWorkscpaceRoot = workscpaceRoot;

		Objects.requireNonNull(directoryPath);
		if (directoryPath.getRoot() != null)
		{
			throw new IllegalArgumentException(directoryPath + " must not be rooted");
		}

		if (resourceBasename != null && (resourceBasename.contains("\\") || resourceBasename.contains("/")))
		{
			throw new IllegalArgumentException("resourceBase must contain only resources' filename without parent path");
		}

		mResourceType = resourceType;

		mDirectoryPath = directoryPath;
		mResourceBasename = resourceBasename;
	}

	/**
	 * The folder name is reduced to the project name by the same stripping of leading backslashes
	 * and "library" used for workspace paths.
	 */
	public static MPath ofModelReference(String referenceToModel, FolderName base)
	{
		String projectName = removeRootAndLibrary(base.getName()).toString();

		return ofModelReference(referenceToModel, projectName);
	}

	/**
	 * Example: "#\\library\p\m;v" loses "#" and ";v", starts with two backslashes, becomes "p/m",
	 * and yields directory "p" with model basename "#m".
	 */
	public static MPath ofModelReference(String referenceToModel, String project)
	{
		if (referenceToModel.length() < 1)
		{
			throw new IllegalArgumentException("Reference cannot be empty");
		}

		if (referenceToModel.charAt(0) != '#')
		{
			throw new IllegalArgumentException("Valid model reference must start with #");
		}

		String refPathOnly = referenceToModel.substring(1);

		refPathOnly = refPathOnly.contains(";") ?
			refPathOnly.substring(0, refPathOnly.indexOf(";")) :
			refPathOnly;

		// References starting with two backslashes name a workspace path and ignore the project;
		// others are taken relative to it.
		Path temp = refPathOnly.startsWith("\\\\") ?
			removeRootAndLibrary(refPathOnly) :
			Paths.get(project, refPathOnly);
		// Model basenames always carry a leading '#', added here when the reference lacks it.
		String modelName = temp.getFileName().toString().charAt(0) != '#' ?
			"#" + temp.getFileName() :
			temp.getFileName().toString();
		// A reference of only one segment has no parent, and the constructor then rejects the null
		// directory.
		Path directoryPath = temp.getParent();

		assert directoryPath != null;
		assert modelName != null;

		return new MPath(null, directoryPath, modelName, ResourceType.MODEL);
	}

	public static MPath ofProject(FolderName base)
	{
		return ofProject(base.getName());
	}

	/**
	 * Gives a directory-only value whose type and basename are null; the stripped name is expected
	 * to be a single segment.
	 */
	public static MPath ofProject(String projectName)
	{
		Path project = removeRootAndLibrary(projectName);

		assert project.getNameCount() == 1;

		return new MPath(null, project, null, null);
	}

	public static MPath ofWorkspacePathToDirectory(String directoryPath)
	{
		Path path = removeRootAndLibrary(directoryPath);

		assert path.getNameCount() > 0;

		return new MPath(null, path, null, null);
	}
	
	/**
	 * The last name becomes the basename, with '#' added for models, and resolveFile then strips
	 * the type's extension from it.
	 */
	public static MPath ofWorkspacePathToResourceBasename(String path, ResourceType resourceType) {
		
		assert path != null;
		assert resourceType != null;
		
		Path full = Paths.get(path);
		Path parent = full.getParent();		
		
		String basename = full.getFileName().toString();
		String resourceBasename;
		if ((resourceType == ResourceType.MODEL) && ('#' != basename.charAt(0)))
		{
			resourceBasename = "#" + basename;
		}
		else
		{
			resourceBasename = basename;
		}
		
		return ofWorkspacePathToDirectory(parent.toString()).resolveFile(resourceBasename, resourceType);
	}

	/**
	 * The regex can match the empty string, so its first match is always at index 0 and only
	 * leading backslashes are removed. Example: "\\library\p\d" becomes "library/p/d" and then
	 * "p/d"; "library" is matched case-insensitively and only as the first segment.
	 */
	private static Path removeRootAndLibrary(String projectName)
	{
		String unrooted = projectName.replaceFirst("\\\\*", "");

		// Folder names separate with backslashes; as '/' they are path names on every system.
		Path directoryPath = Paths.get(unrooted.replace('\\', '/'));

		if (directoryPath.getName(0).toString().equalsIgnoreCase("library"))
		{
			assert directoryPath.getNameCount() > 1;

			directoryPath = directoryPath.subpath(1, directoryPath.getNameCount());
		}

		return directoryPath;
	}

	/**
	 * Keeps the relative parts and attaches an absolute root that toPath and
	 * toStringWithoutExtension prepend.
	 */
	public MPath toFSAbsolutePath(Path workspaceRoot)
	{
		Objects.requireNonNull(workspaceRoot);
		assert workspaceRoot.getRoot() != null;

		return new MPath(workspaceRoot, mDirectoryPath, mResourceBasename, mResourceType);
	}

	/**
	 * The extension is appended only when both basename and type are set; without a root the
	 * result stays relative.
	 */
	public Path toPath()
	{
		Path path = mWorkscpaceRoot != null ? mWorkscpaceRoot.resolve(mDirectoryPath) : mDirectoryPath;

		if (mResourceBasename != null && mResourceType != null)
		{
			path = path.resolve(mResourceBasename + getExtension(mResourceType));
		}

		return path;
	}
	
	/**
	 * Example: directory "p/d" with basename "#m" gives "p\d\#m", always with backslashes.
	 */
	public String toStringWithoutExtension()
	{	
		Path path = mWorkscpaceRoot != null ? mWorkscpaceRoot.resolve(mDirectoryPath) : mDirectoryPath;

		if (mResourceBasename != null && mResourceType != null)
		{
			path = path.resolve(mResourceBasename);
		}

		return path.toString().replace("/", "\\");		
	}

	public boolean existsInFS()
	{
		return Files.exists(toPath());
	}

	/**
	 * Looks the resource up in the store and rebuilds the value from the stored folder and name,
	 * so the result takes the store's spelling; the root and type are kept. Returns null when
	 * nothing is found or the content hash is null.
	 */
	public MPath toResolvedPath(FileClassResourceProvider provider) throws ProviderException
	{
		IResource resource = getResource(provider);
		if (resource != null)
		{
			if (resource.getContentHash(true) == null)
			{
				return null;
			}

			// The name may carry the subfolders below the folder; they belong to the directory.
			Path resourcePath = removeRootAndLibrary(resource.getName().getFolder()).resolve(resource.getName().getName().replace('\\', '/'));
			String filename = resourcePath.getFileName().toString();
			String extension = getExtension(mResourceType);

			// Cuts the basename at the last occurrence of the extension. With extension ".e",
			// "a.e" gives "a" and "a.eb.e" gives "a.eb". A name whose only occurrence of the
			// extension is at its start loses that leading part instead.
			int index = filename.lastIndexOf(extension);
			String resourceBasename = null;
			if (index < 0)
			{
				resourceBasename = filename;
			}
			else if (index == 0)
			{
				resourceBasename = filename.substring(extension.length());
			}
			else if (index > 0)
			{
				resourceBasename = filename.substring(0, index);
			}

			Path directoryPath = resourcePath.getParent();

			return new MPath(mWorkscpaceRoot, directoryPath, resourceBasename, mResourceType);
		}

		return null;
	}

	/**
	 * The cast is unchecked, so a caller choosing the wrong T fails only where the result is used;
	 * toResolvedPath treats a null result as not found.
	 */
	public <T extends IResource> T getResource(FileClassResourceProvider provider) throws ProviderException
	{
		FolderName folderName = getFolderName();
		DocumentName documentName = getDocumentName();

		@SuppressWarnings("unchecked")
		T resource = (T) provider.tryLoadResource(folderName, documentName, mResourceType, null, null);

		return resource;
	}

	/**
	 * The result has no root and no type, so toPath renders only the extended directory.
	 */
	public MPath resolveDir(String directory)
	{
		Objects.requireNonNull(directory);

		assert Paths.get(directory).getRoot() == null;

		return new MPath(null, mDirectoryPath.resolve(directory), mResourceBasename, null);
	}

	/**
	 * Subfolders in the basename move into the directory, and the type's extension is cut at its
	 * last occurrence unless it starts the name. Example: "sub/a.e" with extension ".e" gives
	 * directory "<dir>/sub" and basename "a". The root is dropped.
	 */
	public MPath resolveFile(String resourceBasename, ResourceType resourceType)
	{
		Objects.requireNonNull(resourceBasename);
		Objects.requireNonNull(resourceType);

		Path resourcePath = Paths.get(resourceBasename);
		assert resourcePath.getRoot() == null;

		Path parent = resourcePath.getParent();
		Path newDirectoryPath = parent != null ? mDirectoryPath.resolve(parent) : mDirectoryPath;

		String newResourceBasename = resourcePath.getFileName().toString();
		int extensionIndex = newResourceBasename.lastIndexOf(getExtension(resourceType));
		if (extensionIndex > 0)
		{
			newResourceBasename = newResourceBasename.substring(0, extensionIndex);
		}

		return new MPath(null, newDirectoryPath, newResourceBasename, resourceType);
	}

	@Override
	public String toString()
	{
		return toPath().toString();
	}

	/**
	 * The type's first default extension wins; PROJECT and PROJECT_CONFIGURATION have fixed
	 * fallbacks, and any other type without defaults makes toPath, getResourceName and
	 * getDocumentName throw.
	 */
	private static String getExtension(ResourceType resourceType)
	{
		String[] extensions = resourceType.getDefaultExtensions();
		if (extensions != null && extensions.length != 0)
		{
			return extensions[0];
		}

		switch (resourceType)
		{
		case PROJECT:
			return ".project";
		case PROJECT_CONFIGURATION:
			return ".project.configuration";
		default:
			throw new UnsupportedOperationException("Cannot determine default extension for resource " + resourceType);
		}
	}

	/**
	 * Inverse of removeRootAndLibrary for the project segment.
	 */
	public FolderName getFolderName()
	{
		return new FolderName("\\library\\" + getProjectName());
	}

	/**
	 * Needs a resource type. Example: directory "p/d", basename "#m", extension ".e" gives
	 * "d/#m.e", with the platform's separator.
	 */
	public DocumentName getDocumentName()
	{
		String resourceFilename = mResourceBasename + getExtension(mResourceType);

		Path fullpath = mDirectoryPath.resolve(resourceFilename);

		Path pathRelativeToProject = mDirectoryPath.getName(0).relativize(fullpath);

		return new DocumentName(pathRelativeToProject.toString());
	}

	public String getProjectName()
	{
		assert mDirectoryPath.getNameCount() > 0;

		return mDirectoryPath.getName(0).toString();
	}
	
	/**
	 * Keeps the root but drops the subfolders, basename and type.
	 */
	public MPath getProject()
	{
		return new MPath(mWorkscpaceRoot, mDirectoryPath.getName(0), null, null);
	}

	public String getResourceBasename()
	{
		return mResourceBasename;
	}
	
	public String getResourceName()
	{
		return mResourceBasename != null && mResourceType != null ?
				mResourceBasename + getExtension(mResourceType) :
				null;		
	}

	public ResourceType getResourceType()
	{
		return mResourceType;
	}

	/**
	 * For a resource this is its directory; for a directory it is the parent directory, and a bare
	 * project has none.
	 */
	public MPath getParent()
	{
		if (mResourceBasename != null)
		{
			return mDirectoryPath == null ? null : new MPath(mWorkscpaceRoot, mDirectoryPath, null, null);
		}
		else
		{
			Path parent = mDirectoryPath.getParent();
			return parent == null ? null : new MPath(mWorkscpaceRoot, parent, null, null);
		}
	}

	/**
	 * On a directory-only value the new directory replaces the last one; on a resource it is
	 * created inside the resource's directory, beside the file.
	 */
	public MPath resolveDirSibling(String directory)
	{
		return mResourceBasename == null && mResourceType == null ?
			new MPath(mWorkscpaceRoot, mDirectoryPath.resolveSibling(directory), null, null) :
			new MPath(mWorkscpaceRoot, mDirectoryPath.resolve(directory), null, null);
	}

	/**
	 * Follows the same rule as resolveDirSibling, placing the file beside the directory or beside
	 * the current file.
	 */
	public MPath resolveFileSibling(String resourceBasename, ResourceType resourceType)
	{
		return mResourceBasename == null && mResourceType == null ?
			new MPath(mWorkscpaceRoot, mDirectoryPath.getParent(), resourceBasename, resourceType) :
			new MPath(mWorkscpaceRoot, mDirectoryPath, resourceBasename, resourceType);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mDirectoryPath, mResourceBasename, mResourceType, mWorkscpaceRoot);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		MPath other = (MPath) obj;
		if (Objects.equals(mDirectoryPath, other.mDirectoryPath)
			&& Objects.equals(mResourceBasename, other.mResourceBasename)
			&& mResourceType == other.mResourceType
			&& Objects.equals(mWorkscpaceRoot, other.mWorkscpaceRoot))
		{
			return true;
		}
		
		return false;
	}

}

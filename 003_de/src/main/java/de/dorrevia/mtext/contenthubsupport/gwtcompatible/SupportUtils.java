/*
 * Defines the text formats used to pass Git context between client and server. ":" separates host,
 * repo, branch and path within one context, ";" separates contexts in a workspace string, and ","
 * separates folder ids. It also classifies resources for locking, treating version lists and files
 * with a data-source extension alike. Ids and branches that contain a separator are not read back
 * intact by the splitting readers.
 */
package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SupportUtils
{
	private static final String CONTEXT_REQUIRED_MESSAGE = "Client Git context is required";
	public static final String GIT_CONTEXT_SEPARATOR = ";";
	private static final String GIT_CONTEXT_REF_SEPARATOR = ",";
	public static final String VALUE_SEPARATOR = ":";
	
	private SupportUtils()
	{
	}
	
	/**
	 * Data sources, whether flagged by type or by extension, lock as VERSION_LIST. Otherwise a
	 * null type is derived from the file name and a given type is kept.
	 */
	public static ResourceType resolveResourceTypeForLocking(String resourcePath, ResourceType unresolvedRT)
	{
		if (isDataSource(unresolvedRT, resourcePath))
		{
			return ResourceType.VERSION_LIST;
		}
		else if (unresolvedRT == null)
		{
			return ResourceType.fromFilename(resourcePath);
		}
		return unresolvedRT;
	}

	public static boolean isDataSource(ResourceType rt, String filename)
	{
		if (ResourceType.VERSION_LIST.equals(rt))
		{
			return true;
		}
		else
		{
			String ext = getFileExtension(filename);
			if (ext == null)
			{
				return false;
			}
			return SupportConstants.DATA_SOURCE_FILE_EXTENSIONS.contains(ext.toLowerCase());
		}

	}
	
	/**
	 * Returns the extension with its dot, taken from the last "." onward: "a.tar.GZ" gives ".GZ",
	 * ".hidden" gives ".hidden", and a name without a dot gives null. isDataSource lowercases this
	 * dotted form before the set lookup.
	 */
	public static String getFileExtension(String filename)
	{
		if (filename == null || (filename.isEmpty()))
		{
			return null;
		}
		else
		{
			int lastDot = filename.lastIndexOf(".");
			return lastDot >= 0 ? filename.substring(lastDot) : null;
		}
	}

	public static String writeWorkspaceContext(Map<GitRepoFQN, String> workspaceContext)
	{
		Objects.requireNonNull(workspaceContext, CONTEXT_REQUIRED_MESSAGE);
		return writeWorkspaceContext(workspaceContext.entrySet().stream());
	}
	/**
	 * Joins already formatted "host:repo:branch" strings with ";" as given; with no arguments the
	 * result is "".
	 */
	public static String writeWorkspaceContext(String... gitContext)
	{
		Objects.requireNonNull(gitContext, CONTEXT_REQUIRED_MESSAGE);
		return String.join(GIT_CONTEXT_SEPARATOR, gitContext);
	}
	
	public static String writeWorkspaceContext(Stream<Map.Entry<GitRepoFQN, String>> workspaceContext)
	{
		Objects.requireNonNull(workspaceContext, CONTEXT_REQUIRED_MESSAGE);
		// Entries appear in the iteration order of the source.
		return workspaceContext.map(entry -> SupportUtils.writeGitContext(entry.getKey(), entry.getValue())).collect(Collectors.joining(GIT_CONTEXT_SEPARATOR));
	}
	
	/**
	 * Writes only the map's values, comma-separated in iteration order, and drops the keys, so
	 * {"a"=3, "b"=7} may give "3,7". readGitContextsByFolderIds splits this back into id strings.
	 */
	public static String writeWorkspaceContextRef(Map<String, Long> contextFolders)
	{
		Objects.requireNonNull(contextFolders, CONTEXT_REQUIRED_MESSAGE);
		return contextFolders.entrySet().stream()
			.map(entry -> "" + entry.getValue())
			.collect(Collectors.joining(GIT_CONTEXT_REF_SEPARATOR));
	}
	
	/**
	 * Each non-empty ";" element needs at least three ":" parts, and any beyond the third are
	 * ignored; an empty element is skipped and an empty branch is kept. A repo that appears twice
	 * keeps its last branch.
	 */
	public static Map<GitRepoFQN, String> readWorkspaceContext(String workspaceContextQueryParam)
	{
		Objects.requireNonNull(workspaceContextQueryParam, CONTEXT_REQUIRED_MESSAGE);
		
		Map<GitRepoFQN, String> workspaceContext = new HashMap<>();
		for (String gitContext : workspaceContextQueryParam.split(GIT_CONTEXT_SEPARATOR))
		{
			if (gitContext.isEmpty())
			{
				continue;
			}
			// The -1 limit is what preserves the trailing empty element of "h:r:"; readGitContext
			// splits without it.
			String[] el = gitContext.split(VALUE_SEPARATOR, -1);

			String hostId = el[0];
			String repoId = el[1];
			String branch = el[2];

			workspaceContext.put(new GitRepoFQN(hostId, repoId), branch);
		}
		return workspaceContext;
	}
	
	/**
	 * @return the string expression of this context in the form of hostId:objectId:branch
	 */
	public static String writeGitContext(GitRepoFQN gitRepoFQN, String branch)
	{
		return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) + VALUE_SEPARATOR + branch;
	}
	
	/**
	 * @return the string expression of this context in the form of hostId:objectId:branch:path
	 */
	public static String writeGitContextWithPath(GitRepoFQN gitRepoFQN, String branch, String path)
	{
		return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) + VALUE_SEPARATOR + branch + VALUE_SEPARATOR + path;
	}
	
	/**
	 * @return the string expression of this FQN and the path in the form of hostId:objectId:path
	 */
	public static String writeGitRepoFQNWithPath(GitRepoFQN gitRepoFQN, String path)
	{
		return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) + VALUE_SEPARATOR + path;
	}
	
	public static String[] readGitContextsByFolderIds(String serializedFolderIds)
	{
		return serializedFolderIds.split(GIT_CONTEXT_REF_SEPARATOR);
	}
	
	public static String[] readGitContext(String gitContext)
	{
		// 0: hostId, 1: repoId/objectId, 2: branch
		return gitContext.split(VALUE_SEPARATOR);
	}
	
	public static GitRepoFQN readGitRepoFQN(String repoFqnQueryParam)
	{
		int index = repoFqnQueryParam.indexOf(VALUE_SEPARATOR);
		// index < 1 rejects both a missing ":" (-1) and an empty host id (leading ":"). Everything
		// after the first ":" becomes the repo id, which may be empty, as in "h:".
		if (index < 1)
		{
			throw new IllegalArgumentException("String \"" + repoFqnQueryParam + "\" is not valid repo FQN");
		}
		return new GitRepoFQN(repoFqnQueryParam.substring(0, index), repoFqnQueryParam.substring(index + 1));
	}
	
	public static String writeGitRepoFQN(GitRepoFQN gitRepoFQN)
	{
		return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId());
	}
	
	public static String writeGitRepoFQN(String hostId, String repoId)
	{
		return hostId + VALUE_SEPARATOR + repoId;
	}
	
	/**
	 * Prefixes the bracketed type for display, so type "file" gives "[file] h:r:main:docs/a.xml".
	 */
	public static String writeObjectDescription(String type, GitRepoFQN repoFQN, String branch, String path)
	{
		return "[" + type + "] " + writeGitContextWithPath(repoFQN, branch, path);
	}
	
	public static String writeObjectDescription(String type, GitRepoFQN repoFQN, String branch)
	{
		return "[" + type + "] " + writeGitContext(repoFQN, branch);
	}
}

/*
 * Encodes and decodes the colon- and semicolon-separated strings that carry Git repository names,
 * branches and paths, and classifies resources as data sources by file extension. A repository
 * name is written as hostId:repoId, a Git context appends :branch, and a workspace context joins
 * several Git contexts with semicolons. readWorkspaceContext and readGitRepoFQN reverse these
 * forms, and GitRepoFQN delegates its toString and fromString here, so writers and readers must
 * agree on the separators. Every method is static and no state is kept.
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
     * The data-source check runs first, so it overrides any type passed in: "rates.CSV" with
     * TONIC_MODEL yields VERSION_LIST. Only when that check fails does a null type fall back to
     * ResourceType.fromFilename.
     */
    public static ResourceType resolveResourceTypeForLocking(String resourcePath, ResourceType unresolvedRT)
    {
        if (isDataSource(unresolvedRT, resourcePath))
        {
            return ResourceType.VERSION_LIST;
        }
        if (unresolvedRT == null)
        {
            return ResourceType.fromFilename(resourcePath);
        }
        return unresolvedRT;
    }

    /**
     * A VERSION_LIST type is enough even when the filename is null; otherwise the extension is
     * compared case-insensitively, so "a.JSON" is true and "README" is false.
     */
    public static boolean isDataSource(ResourceType rt, String filename)
    {
        if (ResourceType.VERSION_LIST.equals(rt))
        {
            return true;
        }
        String ext = getFileExtension(filename);
        if (ext == null)
        {
            return false;
        }
        return SupportConstants.DATA_SOURCE_FILE_EXTENSIONS.contains(ext.toLowerCase());
    }

    /**
     * Returns the text from the last dot on, dot included: "archive.tar.gz" gives ".gz", "file."
     * gives ".", and "dir.v2/file" gives ".v2/file" because path separators are not considered.
     */
    public static String getFileExtension(String filename)
    {
        if (filename == null || filename.isEmpty())
        {
            return null;
        }
        int lastDot = filename.lastIndexOf(".");
        if (lastDot < 0)
        {
            return null;
        }
        return filename.substring(lastDot);
    }

    public static String writeWorkspaceContext(Map<GitRepoFQN, String> workspaceContext)
    {
        Objects.requireNonNull(workspaceContext, CONTEXT_REQUIRED_MESSAGE);
        // Entry order in the result follows the map's iteration order.
        return writeWorkspaceContext(workspaceContext.entrySet().stream());
    }

    public static String writeWorkspaceContext(String... gitContext)
    {
        Objects.requireNonNull(gitContext, CONTEXT_REQUIRED_MESSAGE);
        // Joins already formatted contexts unchanged; no arguments yield an empty string.
        return String.join(GIT_CONTEXT_SEPARATOR, gitContext);
    }

    public static String writeWorkspaceContext(Stream<Map.Entry<GitRepoFQN, String>> workspaceContext)
    {
        Objects.requireNonNull(workspaceContext, CONTEXT_REQUIRED_MESSAGE);
        // Each entry becomes host:repo:branch, for example {(h1,r1)=main, (h2,r2)=dev} gives
        // "h1:r1:main;h2:r2:dev". Ids and branches must not contain ";" or ":" for
        // readWorkspaceContext to rebuild the same map.
        return workspaceContext
                .map(entry -> writeGitContext(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(GIT_CONTEXT_SEPARATOR));
    }

    public static String writeWorkspaceContextRef(Map<String, Long> contextFolders)
    {
        Objects.requireNonNull(contextFolders, CONTEXT_REQUIRED_MESSAGE);
        // Keys are dropped and only the values are written: {"x"=5, "y"=7} gives "5,7", and a null
        // value is written as "null".
        return contextFolders.entrySet().stream()
                .map(entry -> entry.getValue() + "")
                .collect(Collectors.joining(GIT_CONTEXT_REF_SEPARATOR));
    }

    /**
     * Each non-empty entry needs at least three colon-separated parts; an empty branch is kept and
     * an empty entry is skipped. Parts after the branch are ignored, and a repeated repo keeps the
     * last branch.
     */
    public static Map<GitRepoFQN, String> readWorkspaceContext(String workspaceContextQueryParam)
    {
        Objects.requireNonNull(workspaceContextQueryParam, CONTEXT_REQUIRED_MESSAGE);
        Map<GitRepoFQN, String> workspaceContext = new HashMap<>();
        // String.split drops trailing empty pieces, and the check below skips inner ones, so
        // "h1:r1:main;;h2:r2:dev" gives two entries.
        for (String gitContext : workspaceContextQueryParam.split(GIT_CONTEXT_SEPARATOR))
        {
            if (gitContext.isEmpty())
            {
                continue;
            }
            // The -1 limit keeps a trailing empty branch, so "h:r:" gives branch "". An entry with
            // fewer than three parts throws ArrayIndexOutOfBoundsException, and unlike
            // readGitRepoFQN an empty host id is accepted here.
            String[] el = gitContext.split(VALUE_SEPARATOR, -1);
            String hostId = el[0];
            String repoId = el[1];
            String branch = el[2];
            workspaceContext.put(new GitRepoFQN(hostId, repoId), branch);
        }
        return workspaceContext;
    }

    public static String writeGitContext(GitRepoFQN gitRepoFQN, String branch)
    {
        return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) +
                VALUE_SEPARATOR + branch;
    }

    public static String writeGitContextWithPath(GitRepoFQN gitRepoFQN, String branch, String path)
    {
        return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) +
                VALUE_SEPARATOR + branch + VALUE_SEPARATOR + path;
    }

    public static String writeGitRepoFQNWithPath(GitRepoFQN gitRepoFQN, String path)
    {
        return writeGitRepoFQN(gitRepoFQN.getHostId(), gitRepoFQN.getRepoId()) + VALUE_SEPARATOR + path;
    }

    public static String[] readGitContextsByFolderIds(String serializedFolderIds)
    {
        // Splits the comma-joined output of writeWorkspaceContextRef into strings; an empty input
        // gives one empty element.
        return serializedFolderIds.split(GIT_CONTEXT_REF_SEPARATOR);
    }

    public static String[] readGitContext(String gitContext)
    {
        // Without a limit, trailing empty parts are dropped: "h:r:" gives ["h", "r"], whereas
        // readWorkspaceContext keeps the empty branch.
        return gitContext.split(VALUE_SEPARATOR);
    }

    public static GitRepoFQN readGitRepoFQN(String repoFqnQueryParam)
    {
        // splits at the first separator; the host id must not be empty
        int index = repoFqnQueryParam.indexOf(":");
        // "h:org:repo" gives host "h" and repo "org:repo"; ":r" and a string without a colon
        // throw, while "h:" gives an empty repo id.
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

    public static String writeObjectDescription(String type, GitRepoFQN repoFQN, String branch, String path)
    {
        // For example "[file] h:r:main:docs/a.xml"; the type sits in square brackets before the
        // context.
        return "[" + type + "] " + writeGitContextWithPath(repoFQN, branch, path);
    }

    public static String writeObjectDescription(String type, GitRepoFQN repoFQN, String branch)
    {
        return "[" + type + "] " + writeGitContext(repoFQN, branch);
    }
}

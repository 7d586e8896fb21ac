/*
 * Builds the folder tree shown under the content hub root from the server's git contexts. The
 * first getSubFolders call sends a GET_FOLDERS request for \root, drops the excluded home and
 * kwsystem entries, and converts the reply into ContentHubFolderImpl trees. parseSubFolders then
 * regroups them by colon-separated name segments under first-level folders. A synthetic root
 * folder with an empty path is built to hold that list. addBranches and addBranch graft
 * repo:branch entries onto the same cached list. refresh discards the cache unless
 * setDeleteAllContentHubFolders(false) was called, and the error message, OAuth flag and repo list
 * describe the latest load.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.RootFolderImpl;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubFolder;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubGitBranch;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.internalapi.activation.IContentHubRootFolder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

public class ContentHubRootFolderImpl extends RootFolderImpl implements IContentHubRootFolder {
    public static final String PATH_DELIMITER = "\\";
    /**
     * Compared by exact path against top-level reply entries only, so a folder nested below one of
     * these paths is not dropped.
     */
    protected static final String[] DEFAULT_EXLUDES_FOLDERS = { PATH_DELIMITER + "root" + PATH_DELIMITER + "home",
            PATH_DELIMITER + "root" + PATH_DELIMITER + "kwsystem" };
    public static final String CONTENT_HUB_LIBRARY_FOLDER_PATH = PATH_DELIMITER + "library";
    public static final String CONTENT_HUB_ROOT_FOLDER_PATH = PATH_DELIMITER + "root";

    private String mErrorMessage;
    /**
     * Cached first-level folders; null means the next getSubFolders reloads them from the server.
     */
    private List<ContentHubFolderImpl> mFolders;
    private ContentHubFolderImpl mRootFolder;
    /**
     * Cleared for one refresh only: refresh resets it to true, so keeping the cache again needs
     * another call to the setter.
     */
    private boolean mDeleteAllContentHubFolders = true;
    private boolean mIsOAuthException = false;
    private List<GitRepoFQN> mGitRepos = new ArrayList<>();

    public ContentHubRootFolderImpl(MTextImpl mtext) {
        super(mtext);
    }

    public void setDeleteAllContentHubFolders(boolean deleteAllContentHubFolders) {
        mDeleteAllContentHubFolders = deleteAllContentHubFolders;
    }

    public boolean isOAuthException() {
        return mIsOAuthException;
    }

    public List<GitRepoFQN> getGitRepos() {
        return mGitRepos;
    }

    public ContentHubFolderImpl getRootFolder() {
        return mRootFolder;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Only the first list entry is checked, because getSubFolders uses it to decide whether the
     * synthetic root gets a git path.
     */
    public boolean containsFirstChildGitPath() {
        if (mFolders != null && !mFolders.isEmpty() && mFolders.get(0).getGitPath() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void refresh() throws FolderDeletedException, MTextInstanceClosedException {
        // When the flag is false, the cached list survives this refresh, and the flag is rearmed
        // so the following refresh clears the cache.
        if (mDeleteAllContentHubFolders) {
            mFolders = null;
        } else {
            mDeleteAllContentHubFolders = true;
        }
        super.refresh();
    }

    @Override
    public String getQualifiedName() throws MTextInstanceClosedException {
        final String qualifiedName = super.getQualifiedName();
        // Strips a leading \root, so "\root\x" becomes "\x"; any other name is returned unchanged.
        return qualifiedName.startsWith(CONTENT_HUB_ROOT_FOLDER_PATH)
                ? qualifiedName.substring(CONTENT_HUB_ROOT_FOLDER_PATH.length())
                : qualifiedName;
    }

    @Override
    public ReadOnlyListIterator getSubFolders()
            throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException {
        if (mFolders == null) {
            // Loading also updates mErrorMessage, mIsOAuthException and mGitRepos as a side
            // effect.
            mFolders = parseSubFolders(loadSubFolders());
            mRootFolder = new ContentHubFolderImpl(mMText);
            mRootFolder.setPath("");
            // The synthetic root gets an empty git path only when the first child carries a git
            // path.
            if (containsFirstChildGitPath()) {
                mRootFolder.setGitPath("", true);
            }
            mRootFolder.setFolders(mFolders);
            mRootFolder.setFoldersLoaded(true);
        }
        // The iterator wraps the live cached list, so later addBranch calls change what the next
        // iteration sees.
        return new ReadOnlyListIteratorImpl<>(mFolders.listIterator());
    }

    /**
     * Each branch becomes a "repoFQN:branchName" context, passed to addBranch with the host type
     * of its outer map key.
     */
    public void addBranches(Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> branches) {
        for (Entry<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> entryHostType : branches
                .entrySet()) {
            for (Entry<GitRepoFQN, List<ContentHubGitBranch>> entry : entryHostType.getValue().entrySet()) {
                final String repoFQN = entry.getKey().toString();
                entry.getValue().stream().map((branch) -> repoFQN + ":" + branch.getName())
                        .forEach(gitContext -> addBranch(gitContext, entryHostType.getKey()));
            }
        }
    }

    /**
     * Adds to the list built by getSubFolders, so that call must come first. For "repo:main", the
     * first segment finds or creates the top folder "\repo", which gets a git path because it is
     * not under \library. The second segment then finds or creates its child "main", and each
     * segment's folder gets the given host type.
     */
    public void addBranch(String gitContext, GitHostType gitHostType) {
        final String[] names = gitContext.split(":");
        ContentHubFolderImpl parent = null;
        for (int i = 0; i < names.length; i++) {
            if (parent == null) {
                parent = findChild(mFolders, names[i]);
                if (parent == null) {
                    parent = new ContentHubFolderImpl(mMText);
                    parent.setGitHostType(gitHostType);
                    final String rootPath = PATH_DELIMITER + names[i];
                    parent.setPath(rootPath);
                    if (!rootPath.startsWith(CONTENT_HUB_LIBRARY_FOLDER_PATH)) {
                        parent.setGitPath(rootPath, true);
                    }
                    mFolders.add(parent);
                }
            } else {
                final ContentHubFolderImpl child = createFolderChild(parent, names[i]);
                child.setGitHostType(gitHostType);
                // A parent without a child list gets a new one holding just this child; otherwise
                // the child is appended only if not already contained.
                if (parent.getFolders() == null) {
                    parent.setFolders(List.of(child));
                } else if (!parent.getFolders().contains(child)) {
                    parent.getFolders().add(child);
                }
                parent = child;
            }
        }
    }

    /**
     * Each server folder name is split at colons, and every segment after the first descends one
     * level. For example, "repo:main" and "repo:dev" yield a single "\repo" with children main and
     * dev. Every node on the path is marked loaded and takes the server folder's host type if it
     * has none. The last node then receives the server folder's own converted children.
     */
    private List<ContentHubFolderImpl> parseSubFolders(List<ContentHubFolderImpl> subFolders) {
        final List<ContentHubFolderImpl> rootChildren = new ArrayList<>();
        for (ContentHubFolderImpl folder : subFolders) {
            List<ContentHubFolderImpl> children = folder.getFolders();
            final String[] names = folder.getName().split(":");
            ContentHubFolderImpl parent = null;
            for (int i = 0; i < names.length; i++) {
                if (parent == null) {
                    parent = findChild(rootChildren, names[i]);
                    if (parent == null) {
                        parent = new ContentHubFolderImpl(mMText);
                        final String rootPath = PATH_DELIMITER + names[i];
                        parent.setPath(rootPath);
                        // Top-level names under \library, such as "\library", get no git path; all
                        // other top-level names do.
                        if (!rootPath.startsWith(CONTENT_HUB_LIBRARY_FOLDER_PATH)) {
                            parent.setGitPath(rootPath, true);
                        }
                        rootChildren.add(parent);
                    }
                } else {
                    parent = createFolderChild(parent, names[i]);
                }
                parent.setFoldersLoaded(true);
                if (parent.getGitHostType() == null) {
                    parent.setGitHostType(folder.getGitHostType());
                }
            }
            // Guards against a name that splits into no segments, which leaves parent null.
            if (parent != null) {
                parent.setFolders(children);
            }
        }
        return rootChildren;
    }

    /**
     * Matches by getName() and returns the first hit; a null list yields null, so leaf folders
     * whose child list is null are handled.
     */
    public ContentHubFolderImpl findChild(List<ContentHubFolderImpl> children, String childName) {
        if (children == null) {
            return null;
        }
        final Optional<ContentHubFolderImpl> founded = (children.stream()
                .filter(folder -> folder.getName().equals(childName)).findFirst());
        return founded.isPresent() ? founded.get() : null;
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private ContentHubFolderImpl createFolderChild(ContentHubFolderImpl parent, String childName) {
        // Reuses an existing child of the same name, so repeated contexts such as "repo:main"
        // twice do not create duplicates.
        ContentHubFolderImpl child = findChild(parent.getFolders(), childName);
        if (child == null) {
            child = new ContentHubFolderImpl(mMText);
            child.setParent(parent);
            // The child path is the parent's view path plus a backslash and the segment name.
            child.setPath(parent.getViewPath() + PATH_DELIMITER + childName);
            parent.addChild(child);
        }
        return child;
    }

    private List<ContentHubFolderImpl> loadSubFolders() {
        final TaskContentHubOperationData data = new TaskContentHubOperationData();
        data.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_FOLDERS.getRequestTypeId());
        data.setFolder(CONTENT_HUB_ROOT_FOLDER_PATH);
        data.setOnlyGitContexts(true);
        // Static tokens and the offline flag come from the process-wide ContentHubViewCache, so
        // every root folder instance sends the same values.
        if (ContentHubViewCache.INSTANCE.getStaticAccessTokens() != null) {
            data.setStaticTokens(ContentHubViewCache.INSTANCE.getStaticAccessTokens());
        }
        data.setOfflineMode(ContentHubViewCache.INSTANCE.isOfflineMode());
        final TaskResultContentHubOperation result = (TaskResultContentHubOperation) mMText
                .executeSingleTask(data);
        // Any non-zero return code stores the server error text; code 0 clears it.
        if (result.getReturnCode() != 0) {
            mErrorMessage = result.getError();
        } else {
            mErrorMessage = null;
        }
        // return code 4 signals a missing OAuth authorization
        if (result.getReturnCode() == 4) {
            mIsOAuthException = true;
            mGitRepos = result.getGitRepos();
        } else {
            mIsOAuthException = false;
            // Any code other than 4 resets the OAuth state and empties the repo list.
            mGitRepos.clear();
        }
        // Only the top-level reply entries pass through the exclusion filter; their nested folders
        // are converted without it.
        return result.getFolders().stream().filter(this::filterDefaultExludesFolders)
                .map(this::convertContentHubFolderToFolderImpl).collect(Collectors.toList());
    }

    private boolean filterDefaultExludesFolders(ContentHubFolder folder) {
        for (int i = 0; i < DEFAULT_EXLUDES_FOLDERS.length; i++) {
            if (DEFAULT_EXLUDES_FOLDERS[i].equals(folder.getPath())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the server's folder tree depth-first, copying path and git host type. A folder
     * without children gets a null child list rather than an empty one.
     */
    private ContentHubFolderImpl convertContentHubFolderToFolderImpl(ContentHubFolder contentHubFolder) {
        final List<ContentHubFolderImpl> children = new ArrayList<>();
        List<ContentHubFolder> contentHubFolders = contentHubFolder.getFolders();
        if (contentHubFolders != null) {
            contentHubFolders.forEach((folder) -> {
                children.add(convertContentHubFolderToFolderImpl(folder));
            });
        }
        final ContentHubFolderImpl contentHubFolderImpl = new ContentHubFolderImpl(mMText);
        contentHubFolderImpl.setPath(contentHubFolder.getPath());
        contentHubFolderImpl.setGitHostType(contentHubFolder.getGitHostType());
        if (children.isEmpty()) {
            contentHubFolderImpl.setFolders(null);
        } else {
            contentHubFolderImpl.setFolders(children);
        }
        return contentHubFolderImpl;
    }
}

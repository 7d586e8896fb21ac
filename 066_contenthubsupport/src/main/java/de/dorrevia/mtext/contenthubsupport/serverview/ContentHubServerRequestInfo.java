/*
 * Carries one request and its reply in a single mutable object: an int request type id taken from
 * RequestType, the inputs that type needs, and fields for results and an error message. Which
 * fields matter depends on the request type, and the object does not check that the right ones are
 * set. A request can be split into numbered parts, tracked by a part index, a part count and a
 * wrong-part flag. Lists start out empty and can be appended to, while maps, the blob and the
 * branch stay null until set.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.BackendMode;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.State;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ContentHubServerRequestInfo {
    /**
     * Gives each request kind an explicit int id, so the numbers exchanged stay fixed even if the
     * constants are reordered; the ids now run from 0 to 19 in declaration order.
     */
    public static enum RequestType {
        GET_RESOURCES(0),
        GET_FOLDERS(1),
        SET_RESOURCE_STATE(2),
        GET_RESOURCE_BLOB(3),
        LOCK_RESOURCE(4),
        UNLOCK_RESOURCE(5),
        ASSIGN_TO(6),
        IMPORT_RESOURCE(7),
        DELETE_RESOURCE(8),
        GET_PRISTINE_RESOURCE_CONTENT(9),
        GET_RESOURCE_PRISTINE_PARENT_CONTENT(10),
        GET_ALL_OVERLAY_RESOURCES(11),
        SET_ACTIVE_VERSION(12),
        GET_ALL_BRANCHES(13),
        DUMP_CONTENTHUB_CACHES(14),
        REFRESH_CONTENTHUB_CACHES(15),
        GET_LAST_COMMIT(16),
        GET_BACKEND_MODE(17),
        PULL_JGIT(18),
        GET_PRISTINE_RESOURCE_WITH_CONTENT(19),
        ;
        private int mRequestTypeId;
        private RequestType(int requestTypeId) {
            mRequestTypeId = requestTypeId;
        }
        public int getRequestTypeId() {
            return mRequestTypeId;
        }
        /**
         * Scans all constants for a matching id and returns the first match. An unknown id,
         * including the -1 default of mRequestTypeId, gives null, so callers must check for null
         * before switching on the result.
         */
        public static RequestType getRequestTypeById(int requestTypeId) {
            return Arrays.stream(RequestType.values())
                    .filter(requestType -> requestType.mRequestTypeId == requestTypeId)
                    .findFirst().orElse(null);
        }
    }

    /**
     * The resource and folder lists start as empty ArrayLists, so the add methods work without a
     * prior setter. Passing null to setResources or setFolders makes the next add throw a
     * NullPointerException.
     */
    private List<ContentHubResource> mResources = new ArrayList<>();
    private List<ContentHubFolder> mFolders = new ArrayList<>();
    private List<GitRepoFQN> mGitRepos = new ArrayList<>();
    private ContentHubResourceBlob mResourceBlob;
    /**
     * -1 matches no RequestType id, so an object whose type was never set maps to null on lookup.
     */
    private int mRequestTypeId = -1;
    /**
     * Part numbering starts at 1; the defaults of part 1 of 1 describe a request sent in a single
     * part.
     */
    private int mRequestPart = 1;
    private int mNumberOfRequestParts = 1;
    private long mResourceId;
    private long mResourceVersion;
    private String mResourcePath;
    private String mFolderPath;
    private String mMTextUserGuid;
    private String mMTextServerGuid;
    private String mContentHubDump;
    private String mRequestErrorMessage;
    private String mResourceContentHash;
    /**
     * The git host, repo and branch ids default to an empty string rather than null, so they can
     * be compared or concatenated without a null check until someone sets null.
     */
    private String mGitHostId = "";
    private String mGitRepoId = "";
    private String mGitBranchId = "";
    /**
     * Null until setStaticTokens is called; it maps each repo to one string.
     */
    private Map<GitRepoFQN, String> mStaticTokens;
    private String mWorkspaceContext;
    private State mState;
    private byte[] mResourceContent;
    /**
     * Both import maps stay null until set, and their byte arrays are held as passed, not copied.
     */
    private Map<String, byte[]> mNewImportedResources;
    private Map<String, byte[]> mExistingImportedResources;

    /**
     * Branches grouped first by git host type and then by repo, each holding a list of branches;
     * null until setAllBranches is called.
     */
    private Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> mAllBranches;
    private ContentHubGitBranch mGitBranch;
    /**
     * These eight boolean flags all start as false until their setters are called.
     */
    private boolean mIncludeVersions;
    private boolean mProcessRelatedResources;
    private boolean mOnlyGitContexts;
    /**
     * Only setWrongRequestPart changes this flag. Nothing in this class derives it from
     * mRequestPart or mNumberOfRequestParts, so the code that handles parts must set it.
     */
    private boolean mWrongRequestPart;
    private boolean mClearRepoMirrors;
    private boolean mClearRefSearchCache;
    private boolean mOfflineMode;
    private boolean mAccessTokenAuthorization;
    private BackendMode mBackendMode;

    public BackendMode getBackendMode() {
        return mBackendMode;
    }

    public void setBackendMode(BackendMode backendMode) {
        mBackendMode = backendMode;
    }

    public ContentHubGitBranch getGitBranch() {
        return mGitBranch;
    }

    public void setGitBranch(ContentHubGitBranch gitBranch) {
        mGitBranch = gitBranch;
    }

    public boolean isOfflineMode() {
        return mOfflineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
    }

    public List<GitRepoFQN> getGitRepos() {
        return mGitRepos;
    }

    /**
     * Stores the list object itself, so later changes the caller makes to that list show up here.
     */
    public void setGitRepos(List<GitRepoFQN> gitRepos) {
        mGitRepos = gitRepos;
    }

    public Map<GitRepoFQN, String> getStaticTokens() {
        return mStaticTokens;
    }

    public void setStaticTokens(Map<GitRepoFQN, String> staticTokens) {
        mStaticTokens = staticTokens;
    }

    public boolean isWrongRequestPart() {
        return mWrongRequestPart;
    }

    public void setWrongRequestPart(boolean wrongRequestPart) {
        mWrongRequestPart = wrongRequestPart;
    }

    public int getRequestPart() {
        return mRequestPart;
    }

    public void setRequestPart(int requestPart) {
        mRequestPart = requestPart;
    }

    public boolean isAccessTokenAuthorization() {
        return mAccessTokenAuthorization;
    }

    public void setAccessTokenAuthorization(boolean accessTokenAuthorization) {
        mAccessTokenAuthorization = accessTokenAuthorization;
    }

    public int getNumberOfRequestParts() {
        return mNumberOfRequestParts;
    }

    /**
     * Accepts any int; the class does not relate it to mRequestPart.
     */
    public void setNumberOfRequestParts(int numberOfRequestParts) {
        mNumberOfRequestParts = numberOfRequestParts;
    }

    /**
     * Returns the stored nested map itself, so changes made through it alter this object's data.
     */
    public Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> getAllBranches() {
        return mAllBranches;
    }

    public void setAllBranches(Map<GitHostType, Map<GitRepoFQN, List<ContentHubGitBranch>>> allBranches) {
        mAllBranches = allBranches;
    }

    public String getGitHostId() {
        return mGitHostId;
    }

    public void setGitHostId(String gitHostId) {
        mGitHostId = gitHostId;
    }

    public String getGitRepoId() {
        return mGitRepoId;
    }

    public void setGitRepoId(String gitRepoId) {
        mGitRepoId = gitRepoId;
    }

    public String getGitBranchId() {
        return mGitBranchId;
    }

    public void setGitBranchId(String gitBranchId) {
        mGitBranchId = gitBranchId;
    }

    public void setOnlyGitContexts(boolean onlyGitContexts) {
        mOnlyGitContexts = onlyGitContexts;
    }

    public boolean isOnlyGitContexts() {
        return mOnlyGitContexts;
    }

    public boolean isProcessRelatedResources() {
        return mProcessRelatedResources;
    }

    public void setProcessRelatedResources(boolean processRelatedResources) {
        mProcessRelatedResources = processRelatedResources;
    }

    public Map<String, byte[]> getNewImportedResources() {
        return mNewImportedResources;
    }

    public String getResourceContentHash() {
        return mResourceContentHash;
    }

    public void setResourceContentHash(String resourceContentHash) {
        this.mResourceContentHash = resourceContentHash;
    }

    public void setNewImportedResources(Map<String, byte[]> newImportedResources) {
        mNewImportedResources = newImportedResources;
    }

    public Map<String, byte[]> getExistingImportedResources() {
        return mExistingImportedResources;
    }

    public void setExistingImportedResources(Map<String, byte[]> existingImportedResources) {
        mExistingImportedResources = existingImportedResources;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getResourceContent() {
        return mResourceContent;
    }

    public void setResourceContent(byte[] resourceContent) {
        mResourceContent = resourceContent;
    }

    public ContentHubResourceBlob getResourceBlob() {
        return mResourceBlob;
    }

    public void setResourceBlob(ContentHubResourceBlob resourceBlob) {
        mResourceBlob = resourceBlob;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public String getRequestErrorMessage() {
        return mRequestErrorMessage;
    }

    public void setRequestErrorMessage(String requestErrorMessage) {
        this.mRequestErrorMessage = requestErrorMessage;
    }

    public long getResourceId() {
        return mResourceId;
    }

    public void setResourceId(long resourceId) {
        this.mResourceId = resourceId;
    }

    public long getResourceVersion() {
        return mResourceVersion;
    }

    public void setResourceVersion(long resourceVersion) {
        this.mResourceVersion = resourceVersion;
    }

    public void setResourcePath(String resourcePath) {
        this.mResourcePath = resourcePath;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        this.mState = state;
    }

    public List<ContentHubResource> getResources() {
        return mResources;
    }

    public void setResources(List<ContentHubResource> resources) {
        mResources = resources;
    }

    public List<ContentHubFolder> getFolders() {
        return mFolders;
    }

    public void setFolders(List<ContentHubFolder> folders) {
        mFolders = folders;
    }

    /**
     * Appends into whatever list is current, which after setFolders is the caller's own list. That
     * list must accept additions, so an unmodifiable list causes an UnsupportedOperationException.
     */
    public void addFolders(Collection<ContentHubFolder> folders) {
        mFolders.addAll(folders);
    }

    /**
     * Adds to the current resource list without checking for duplicates or null entries.
     */
    public void addResource(ContentHubResource resource) {
        mResources.add(resource);
    }

    public void addResources(Collection<ContentHubResource> resources) {
        mResources.addAll(resources);
    }

    public void setIncludeVersions(boolean includeVersions) {
        mIncludeVersions = includeVersions;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public String getMTextUserGuid() {
        return mMTextUserGuid;
    }

    public void setMTextUserGuid(String MTextUserGuid) {
        mMTextUserGuid = MTextUserGuid;
    }

    /**
     * Returns the raw id; pass it to RequestType.getRequestTypeById to get the enum constant.
     */
    public int getRequestTypeId() {
        return mRequestTypeId;
    }

    /**
     * Accepts any int, including ids that no RequestType has.
     */
    public void setRequestTypeId(int requestTypeId) {
        this.mRequestTypeId = requestTypeId;
    }

    public boolean isIncludeVersions() {
        return mIncludeVersions;
    }

    public void setMTextServerGuid(String guid) {
        mMTextServerGuid = guid;
    }

    public String getMTextServerGuid() {
        return mMTextServerGuid;
    }

    public String getContentHubDump() {
        return this.mContentHubDump;
    }

    public void setContentHubDump(String contentHubDump) {
        this.mContentHubDump = contentHubDump;
    }

    public boolean isClearRefSearchCache() {
        return mClearRefSearchCache;
    }

    public void setClearRefSearchCache(boolean clearRefSearchCache) {
        mClearRefSearchCache = clearRefSearchCache;
    }

    public boolean isClearRepoMirrors() {
        return mClearRepoMirrors;
    }

    public void setClearRepoMirrors(boolean clearRepoMirrors) {
        mClearRepoMirrors = clearRepoMirrors;
    }

    public String getWorkspaceContext() {
        return mWorkspaceContext;
    }

    public void setWorkspaceContext(String workspaceContext) {
        mWorkspaceContext = workspaceContext;
    }
}

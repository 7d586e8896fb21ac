package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A GIT hosting server with multiple repositories that uses one set of authentication
 */
public class GitHost {

    /**
     * Internal use only: identifies the remote host
     */
    private String mHostId;
    /**
     * Type of host, required for special host implementations
     */
    private GitHostType mHostType;

    /**
     * Hosts API url
     */
    private String mHostApiUrl;

    /**
     * Git authentication
     */
    private GitAuth mAuth;

    /**
     * Git username as well as email
     */
    private GitUserInfo mUserInfo;

    /**
     * All repositories that are managed by the content hub.
     */
    private List<GitRepository> mRepos;

    private RepoPermission mPermission;

    /**
     * The repos list is stored as given, not copied.
     */
    public GitHost(String hostId, GitHostType hostType, String hostApiUrl, GitAuth auth, GitUserInfo userInfo, RepoPermission permission, List<GitRepository> repos) {
        mHostId = hostId;
        mHostType = hostType;
        mHostApiUrl = hostApiUrl;
        mAuth = auth;
        mUserInfo = userInfo;
        mRepos = repos;
        mPermission = permission;
    }

    /**
     * The defaults are type GITEA, empty id and URL, and an empty mutable repo list. Auth, user
     * info and permission stay null.
     */
    public GitHost() {
        mHostId = "";
        mHostType = GitHostType.GITEA;
        mHostApiUrl = "";
        mAuth = null;
        mUserInfo = null;
        mRepos = new ArrayList<>();
        mPermission = null;
    }

    public String getHostId() {
        return mHostId;
    }

    public void setHostId(String hostId) {
        mHostId = hostId;
    }

    public GitHostType getHostType() {
        return mHostType;
    }

    public void setHostType(GitHostType hostType) {
        mHostType = hostType;
    }

    public String getHostApiUrl() {
        return mHostApiUrl;
    }

    public void setHostApiUrl(String hostApiUrl) {
        mHostApiUrl = hostApiUrl;
    }

    public GitAuth getAuth() {
        return mAuth;
    }

    public void setAuth(GitAuth auth) {
        mAuth = auth;
    }

    /**
     * The user info is left out of the JSON when it is null or has a blank name and email.
     */
    @JsonInclude(
            value = JsonInclude.Include.CUSTOM,
            valueFilter = GitJsonFilter.class
    )
    public GitUserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(GitUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public List<GitRepository> getRepos() {
        return mRepos;
    }

    public void setRepos(List<GitRepository> repos) {
        mRepos = repos;
    }

    public RepoPermission getPermission() {
        return mPermission;
    }

    public void setPermission(RepoPermission permission) {
        mPermission = permission;
    }

    /**
     * Creates an unique string from all constant and content specific fields, delimited by the specified string.
     * Can be used to create an unique hash string for the host with {@link java.util.Objects#hash(Object...)} and similar methods.
     * Therefore, the delimiter has to be as unique as possible, e.g. '\t'
     * @param delim the delimiter that will be placed between the fields.
     * @return GIT SPECIFIC and CONTENT SPECIFIC fields combined into one single string that can be used for hashing
     */
    public String getHashableFields(String delim) {
        // Only the id, type name and API URL are included, so changes to auth, user info,
        // permission or repos leave the result unchanged. For example, ("h", GITLAB, "u") with
        // "\t" gives "h\tGITLAB\tu". A null host type throws NullPointerException.
        return mHostId + delim +
                mHostType.name() + delim +
                mHostApiUrl;
    }

    /**
     * Gets a git repository by its repoId
     * @param repoId must not be null
     * @return null if the repo could not have been found
     */
    public GitRepository getRepo(String repoId) {
        // This is a linear search, and the first repo with a matching id wins. A repo whose id is
        // null throws NullPointerException.
        for (var repo : mRepos) {
            if (repo.getRepoId().equals(repoId)) {
                return repo;
            }
        }
        return null;
    }
}

/*
 * Holds one Git host from the global VCS configuration: its id, type, API URL, credentials, user
 * info, permission and repositories. The no-argument constructor yields a GITEA host with empty id
 * and URL, an empty repository list and null auth, user info and permission. Serialisation of user
 * info is filtered through GitJsonFilter.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

public class GitHost {
    private String mHostId;
    private GitHostType mHostType;
    private String mHostApiUrl;

    private GitAuth mAuth;
    private GitUserInfo mUserInfo;
    private RepoPermission mPermission;

    private List<GitRepository> mRepos;

    public GitHost(String hostId, GitHostType hostType, String hostApiUrl, GitAuth auth, GitUserInfo userInfo, RepoPermission permission, List<GitRepository> repos) {
        mHostId = hostId;
        mHostType = hostType;
        mHostApiUrl = hostApiUrl;

        mAuth = auth;
        mUserInfo = userInfo;
        mRepos = repos;
        mPermission = permission;
    }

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

    public void setHostType(GitHostType type) { mHostType = type; }

    public String getHostApiUrl() {
        return mHostApiUrl;
    }

    public void setHostApiUrl(String hostApiUrl) { mHostApiUrl = hostApiUrl; }

    public GitAuth getAuth() {
        return mAuth;
    }

    public void setAuth(GitAuth auth) {
        mAuth = auth;
    }

    /**
     * Under Include.CUSTOM, Jackson omits this property whenever GitJsonFilter's equals returns
     * true for the value.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = GitJsonFilter.class)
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
     * Joins id, type name and URL with the separator. For example, id "h1", GITEA and URL "" with
     * "|" give "h1|GITEA|". The host type must be non-null, or name() throws.
     */
    public String getHashableFields(String sep) { return mHostId + sep + mHostType.name() + sep + mHostApiUrl; }

    /**
     * Searches linearly and returns the first repository whose id equals repoId, or null if none
     * does. Every repository id must be non-null, because equals is called on it.
     */
    public GitRepository getRepo(String repoId) {
        for (GitRepository repo : mRepos) {
            if (repo.getRepoId().equals(repoId)) {
                return repo;
            }
        }
        return null;
    }

}

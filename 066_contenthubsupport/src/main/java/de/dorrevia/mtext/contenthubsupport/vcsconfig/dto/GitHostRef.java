package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference to a GIT hosting server with multiple repositories that uses one set of authentication
 */
public class GitHostRef implements IRefCommon {

    /**
     * Internal use only: identifies the remote host
     */
    private String mHostId;

    /**
     * Git authentication
     */
    private GitAuth mAuth;

    /**
     * Git username as well as email
     */
    private GitUserInfo mUserInfo;

    /**
     * All repository references to the multiple repositories of this host.
     */
    private List<GitRepositoryRef> mRepoRefs;

    private RepoPermission mPermission;

    /**
     * The repoRefs list is stored as given, not copied.
     */
    public GitHostRef(String hostId, GitAuth auth, GitUserInfo userInfo, RepoPermission permission, List<GitRepositoryRef> repoRefs) {
        mHostId = hostId;
        mAuth = auth;
        mUserInfo = userInfo;
        mRepoRefs = repoRefs;
        mPermission = permission;
    }

    /**
     * The defaults are an empty id and an empty mutable ref list. Auth, user info and permission
     * stay null.
     */
    public GitHostRef() {
        mHostId = "";
        mAuth = null;
        mUserInfo = null;
        mRepoRefs = new ArrayList<>();
        mPermission = null;
    }

    public String getHostId() {
        return mHostId;
    }

    public void setHostId(String hostId) {
        mHostId = hostId;
    }

    @Override
    public GitAuth getAuth() {
        return mAuth;
    }

    public void setAuth(GitAuth auth) {
        mAuth = auth;
    }

    /**
     * The user info is left out of the JSON when it is null or has a blank name and email.
     */
    @Override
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

    public List<GitRepositoryRef> getRepoRefs() {
        return mRepoRefs;
    }

    public void setRepoRefs(List<GitRepositoryRef> repoRefs) {
        mRepoRefs = repoRefs;
    }

    /**
     * Gets a git repository reference by its repoId
     * @param repoId must not be null
     * @return null if the repo could not have been found
     */
    public GitRepositoryRef getRepoRef(String repoId) {
        // The first matching ref wins. A ref whose id is null throws NullPointerException.
        for (var repoRef : mRepoRefs) {
            if (repoRef.getRepoId().equals(repoId)) {
                return repoRef;
            }
        }
        return null;
    }

    @Override
    public RepoPermission getPermission() {
        return mPermission;
    }

    public void setPermission(RepoPermission permission) {
        mPermission = permission;
    }
}

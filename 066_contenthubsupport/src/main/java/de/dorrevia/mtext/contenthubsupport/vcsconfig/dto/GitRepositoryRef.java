/*
 * Points at one repository inside a host reference, carrying only the id, default branch and the
 * per-repo user info, auth and permission that IRefCommon exposes; clone URL and host type are
 * absent.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A target repository in a GIT host
 */
public class GitRepositoryRef implements IRefCommon {

    /**
     * ID to identify the repo, preferably some sort of path name
     */
    private String mRepoId;

    /**
     * Git username as well as email
     */
    private GitUserInfo mUserInfo;

    /**
     * Git auth.
     */
    private GitAuth mAuth;

    /**
     * Default branch name for this repository
     */
    private String mDefaultBranch;

    private RepoPermission mPermission;

    /**
     * Parameter order is repoId, defaultBranch, userInfo, auth, permission.
     */
    public GitRepositoryRef(String repoId, String defaultBranch, GitUserInfo userInfo, GitAuth auth, RepoPermission permission) {
        mRepoId = repoId;
        mUserInfo = userInfo;
        mAuth = auth;
        mDefaultBranch = defaultBranch;
        mPermission = permission;
    }

    /**
     * Default branch stays null while the id starts empty.
     */
    public GitRepositoryRef() {
        mRepoId = "";
        mUserInfo = null;
        mAuth = null;
        mPermission = null;
    }

    public String getRepoId() {
        return mRepoId;
    }

    public void setRepoId(String repoId) {
        mRepoId = repoId;
    }

    /**
     * The custom filter leaves userInfo out of the JSON when it is null or has both a blank name
     * and a blank email.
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

    @Override
    public GitAuth getAuth() {
        return mAuth;
    }

    public void setAuth(GitAuth auth) {
        mAuth = auth;
    }

    public String getDefaultBranch() {
        return mDefaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        mDefaultBranch = defaultBranch;
    }

    @Override
    public RepoPermission getPermission() {
        return mPermission;
    }

    public void setPermission(RepoPermission permission) {
        mPermission = permission;
    }
}

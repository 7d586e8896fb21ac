/*
 * Holds one host entry of the user-side configuration, referring to a host by id only, without
 * type or URL. It carries its own auth, user info, permission and repository references. The
 * no-argument constructor gives an empty id, an empty reference list and null for the remaining
 * fields. The getters marked @Override fulfil IRefCommon.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

public class GitHostRef implements IRefCommon {
    private String mHostId;

    private GitAuth mAuth;
    private GitUserInfo mUserInfo;
    private RepoPermission mPermission;

    private List<GitRepositoryRef> mRepoRefs;

    public GitHostRef(String hostId, GitAuth auth, GitUserInfo userInfo, RepoPermission permission, List<GitRepositoryRef> repoRefs) {
        mHostId = hostId;

        mAuth = auth;
        mUserInfo = userInfo;
        mRepoRefs = repoRefs;
        mPermission = permission;
    }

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
     * Jackson leaves this property out whenever GitJsonFilter's equals returns true for the value,
     * as on GitHost.
     */
    @Override
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = GitJsonFilter.class)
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
     * Returns the first reference whose repo id equals repoId, or null. Each stored reference must
     * have a non-null repo id.
     */
    public GitRepositoryRef getRepoRef(String repoId) {
        for (GitRepositoryRef repoRef : mRepoRefs) {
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

/*
 * Holds the resolved settings for one repository: its id, clone URL, host API URL, default branch,
 * Git identity, permission, ignored folders and authorization. The constructor sets every field
 * and setters can change all of them afterwards, except the original authorization, which is fixed
 * at construction. Because of this, getOriginalAuth keeps returning the constructor's value even
 * after setAuth has replaced the current one. Subclasses can reach the protected fields directly
 * without going through the accessors.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

public abstract class EffectiveRepo {

    /**
     * Set only in the constructor and never reassigned, so it can differ from mGitAuthorization
     * once setAuth has been called.
     */
    protected final EffectiveAuth mOriginalGitAuthorization;
    protected String mRepoId;
    protected String mHostApiUrl;
    protected EffectiveAuth mGitAuthorization;
    protected String mGitUserEmail;
    protected String mGitUserName;
    protected RepoPermission mRepoPermission;
    private String mRepoCloneUrl;
    private String mDefaultBranch;
    private List<String> mIgnoredFolders;

    protected EffectiveRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl,
                            EffectiveAuth auth, String gitUserEmail,
                            String gitUserName, RepoPermission repoPermission, List<String> ignoredFolders) {

        mRepoId = repoId;
        mHostApiUrl = hostApiUrl;

        // Both authorization fields start out as the same object, and only mGitAuthorization is
        // replaced later.
        mOriginalGitAuthorization = auth;
        mGitAuthorization = auth;

        mGitUserEmail = gitUserEmail;
        mGitUserName = gitUserName;
        mRepoPermission = repoPermission;
        mRepoCloneUrl = repoCloneUrl;
        mDefaultBranch = defaultBranch;
        mIgnoredFolders = ignoredFolders;
    }

    public String getRepoId() {
        return mRepoId;
    }

    /**
     * Writes the same field that getRepoId reads, despite the different name.
     */
    public void setId(String repoId) {
        mRepoId = repoId;
    }

    public String getHostApiUrl() {
        return mHostApiUrl;
    }

    public void setHostApiUrl(String hostApiUrl) {
        mHostApiUrl = hostApiUrl;
    }

    public String getRepoCloneUrl() {
        return mRepoCloneUrl;
    }

    public void setRepoCloneUrl(String repoCloneUrl) {
        mRepoCloneUrl = repoCloneUrl;
    }

    public String getDefaultBranch() {
        return mDefaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        mDefaultBranch = defaultBranch;
    }

    public EffectiveAuth getOriginalAuth() { return mOriginalGitAuthorization; }

    public EffectiveAuth getAuth() {
        return mGitAuthorization;
    }

    public void setAuth(EffectiveAuth auth) {
        mGitAuthorization = auth;
    }

    public String getUserEmail() {
        return mGitUserEmail;
    }

    public void setGitUserEmail(String gitUserEmail) {
        mGitUserEmail = gitUserEmail;
    }

    public String getGitUserName() {
        return mGitUserName;
    }

    public void setGitUserName(String gitUserName) {
        mGitUserName = gitUserName;
    }

    public RepoPermission getRepoPermission() {
        return mRepoPermission;
    }

    public void setRepoPermission(RepoPermission permission) {
        mRepoPermission = permission;
    }

    /**
     * Returns the stored list reference as given to the constructor or setter, with no copy, so
     * changes to that list are visible through this getter.
     */
    public List<String> getIgnoredFolders() { return mIgnoredFolders; }

    public void setIgnoredFolders(List<String> ignoredFolders) { mIgnoredFolders = ignoredFolders; }

    @Override
    public String toString() {
        // Leaves out the clone URL, default branch, ignored folders and original authorization;
        // the current authorization is rendered by string concatenation.
        return "ID: " + mRepoId +
                ", URL: " + mHostApiUrl +
                ", Email: " + mGitUserEmail +
                ", Username: " + mGitUserName +
                ", Permission: " + mRepoPermission +
                ", Auth: { " + mGitAuthorization + " }";
    }
}

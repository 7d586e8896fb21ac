package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

/**
 * This class is used to store the values used for a repository in GitHub.
 *
 * @see [EffectiveConfig]
 * @see [EffectiveRepo]
 */
public class EffectiveGitHubRepo extends EffectiveRepo {
    /**
     * Owner of a Repository in GitHub.
     */
    private String mOwner;

    /**
     * The owner is the only value specific to this subclass. All other arguments are stored by
     * EffectiveRepo.
     */
    public EffectiveGitHubRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl, EffectiveAuth auth,
                               String gitUserEmail, String gitUserName, RepoPermission repoPermission, String owner, List<String> ignoredFolders) {
        super(repoId, repoCloneUrl, defaultBranch, hostApiUrl, auth, gitUserEmail, gitUserName, repoPermission, ignoredFolders);
        mOwner = owner;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    @Override
    public String toString() {
        // Uses the host API URL, not the clone URL. Default branch and ignored folders are not
        // printed.
        return "GitHub: ID: " + mRepoId + ", URL: " + mHostApiUrl + ", Owner: " + mOwner + ", Email: " + mGitUserEmail
                + ", Username: " + mGitUserName + ", Permission: " + mRepoPermission + ", Auth: { " + mGitAuthorization + " }";
    }
}

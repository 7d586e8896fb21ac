package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

/**
 * This class is used to store the values used for a repository in Gitea.
 *
 * @see [EffectiveConfig]
 * @see [EffectiveRepo]
 */
public class EffectiveGiteaRepo extends EffectiveRepo {
    /**
     * Owner of a Repository in Gitea.
     */
    private String mOwner;

    /**
     * Only the owner is stored here. The remaining arguments are handed unchanged to
     * EffectiveRepo.
     */
    public EffectiveGiteaRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl, EffectiveAuth auth,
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
        // Shows the host API URL, not the clone URL. Default branch and ignored folders are left
        // out.
        return "Gitea: ID: " + mRepoId + ", URL: " + mHostApiUrl + ", Owner: " + mOwner + ", Email: " + mGitUserEmail
                + ", Username: " + mGitUserName + ", Permission: " + mRepoPermission + ", Auth: { " + mGitAuthorization + " }";
    }
}

/*
 * Describes one Bitbucket Cloud repository in the effective configuration by adding a workspace to
 * the fields every EffectiveRepo carries. The constructor hands the shared values to the
 * superclass and keeps only the workspace itself. toString builds the one-line summary that
 * EffectiveHost prints under its host header.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

/**
 * This class is used to store the values used for Bitbucket Cloud.
 *
 * @see [EffectiveConfig]
 * @see [EffectiveRepo]
 */
public class EffectiveBitbucketCloudRepo extends EffectiveRepo {

    /**
     * Workspace of a Repository in Bitbucket Cloud.
     */
    private String mWorkspace;

    public EffectiveBitbucketCloudRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl, EffectiveAuth auth,
                                       String gitUserEmail, String gitUserName, RepoPermission repoPermission, String workspace,
                                       List<String> ignoredFolders) {
        super(repoId, repoCloneUrl, defaultBranch, hostApiUrl, auth, gitUserEmail, gitUserName, repoPermission, ignoredFolders);
        mWorkspace = workspace;
    }

    public String getWorkspace() {
        return mWorkspace;
    }

    public void setWorkspace(String workspace) {
        mWorkspace = workspace;
    }

    @Override
    public String toString() {
        // The "URL" label shows the host API URL, not the clone URL. The default branch and the
        // ignored folders are left out, and the auth part is whatever the auth object's own
        // toString returns.
        return "BitbucketCloud: ID: " + mRepoId + ", URL: " + mHostApiUrl + ", Workspace: " + mWorkspace + ", Email: " + mGitUserEmail
                + ", Username: " + mGitUserName + ", Permission: " + mRepoPermission + ", Auth: { " + mGitAuthorization + " }";
    }
}

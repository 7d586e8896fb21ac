/*
 * Describes one GitLab repository in the effective configuration by adding a GitLab project id to
 * the fields shared by all EffectiveRepo subclasses. The constructor forwards those shared values
 * to the superclass and stores only the project id. toString gives the single line that
 * EffectiveHost prints for the repo.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

/**
 * This class is used to store the values used for a repository in GitLab.
 *
 * @see [EffectiveConfig]
 * @see [EffectiveRepo]
 */
public class EffectiveGitLabRepo extends EffectiveRepo {
    /**
     * Project ID of a Repository in GitLab.
     */
    private String mProjectId;

    public EffectiveGitLabRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl, EffectiveAuth auth,
                               String gitUserEmail, String gitUserName, RepoPermission repoPermission, String projectId,
                               List<String> ignoredFolders) {
        super(repoId, repoCloneUrl, defaultBranch, hostApiUrl, auth, gitUserEmail, gitUserName, repoPermission, ignoredFolders);
        mProjectId = projectId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    @Override
    public String toString() {
        // The "URL" entry is the host API URL rather than the clone URL. The auth section is
        // rendered by the auth object's toString and is wrapped in braces.
        return "GitLab: ID: " + mRepoId + ", URL: " + mHostApiUrl + ", ProjectID: " + mProjectId + ", Email: " + mGitUserEmail
                + ", Username: " + mGitUserName + ", Permission: " + mRepoPermission + ", Auth: { " + mGitAuthorization + " }";
    }
}

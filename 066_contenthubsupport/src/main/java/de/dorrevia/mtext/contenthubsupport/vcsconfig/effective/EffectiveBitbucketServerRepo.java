/*
 * Describes one Bitbucket Server repository in the effective configuration by adding a project key
 * to the shared EffectiveRepo fields. All other values go to the superclass constructor unchanged.
 * toString gives the one-line form that EffectiveHost lists below its host line.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.List;

/**
 * This class is used to store the values used for a Bitbucket Server.
 *
 * @see [EffectiveConfig]
 * @see [EffectiveRepo]
 */
public class EffectiveBitbucketServerRepo extends EffectiveRepo {
    /**
     * Project of a Repository in a Bitbucket Server.
     */
    private String mProject;

    public EffectiveBitbucketServerRepo(String repoId, String repoCloneUrl, String defaultBranch, String hostApiUrl, EffectiveAuth auth,
                                        String gitUserEmail, String gitUserName, RepoPermission repoPermission, String project,
                                        List<String> ignoredFolders) {
        super(repoId, repoCloneUrl, defaultBranch, hostApiUrl, auth, gitUserEmail, gitUserName, repoPermission, ignoredFolders);
        mProject = project;
    }

    public String getProject() {
        return mProject;
    }

    public void setProject(String project) {
        this.mProject = project;
    }

    @Override
    public String toString() {
        // The value printed after "URL" is the host API URL. Neither the clone URL nor the default
        // branch nor the ignored folders appear, and the auth text comes from the auth object's
        // own toString.
        return "BitbucketServer: ID: " + mRepoId + ", URL: " + mHostApiUrl + ", Project: " + mProject + ", Email: " + mGitUserEmail
                + ", Username: " + mGitUserName + ", Permission: " + mRepoPermission + ", Auth: { " + mGitAuthorization + " }";
    }
}

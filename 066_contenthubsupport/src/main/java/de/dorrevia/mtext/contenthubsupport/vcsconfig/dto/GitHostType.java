/*
 * Lists the host kinds; the constant names double as the hostType ids that select GitRepository
 * subclasses.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

/**
 * The supported host implementations used in the config
 */
public enum GitHostType {
    GITEA("GitHostType.Gitea"),
    GITLAB("GitHostType.GitLab"),
    GITHUB("GitHostType.GitHub"),
    BITBUCKET_CLOUD("GitHostType.BitbucketCloud"),
    BITBUCKET_SERVER("GitHostType.BitbucketServer");

    private String mId;

    GitHostType(String id) {
        mId = id;
    }

    /**
     * Returns the id string, not name().
     */
    @Override
    public String toString() { return mId; }
}

/*
 * Holds a host id and repo id pair that Jackson can build from the JSON properties hostId and
 * repoId, and that workspace contexts use as map keys. Equality and hash code compare both fields
 * with Objects, so null ids are allowed and match each other.
 */
package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Tiny immutable holder for a Git repository fully qualified name (host id and repo id).
 */
public class GitRepoFQN
{
    private final String mHostId;
    private final String mRepoId;

    @JsonCreator
    public GitRepoFQN(@JsonProperty("hostId") String hostId, @JsonProperty("repoId")String repoId)
    {
        mHostId = hostId;
        mRepoId = repoId;
    }

    public String getHostId()
    {
        return mHostId;
    }

    public String getRepoId()
    {
        return mRepoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GitRepoFQN gitRepoFQN = (GitRepoFQN) o;
        return Objects.equals(mHostId, gitRepoFQN.mHostId) && Objects.equals(mRepoId, gitRepoFQN.mRepoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mHostId, mRepoId);
    }

    @Override
    public String toString() {
        // Renders hostId:repoId. fromString splits at the first colon, so a host id "a:b" with
        // repo "c" comes back as host "a", repo "b:c".
        return SupportUtils.writeGitRepoFQN(mHostId, mRepoId);
    }

    public static GitRepoFQN fromString(String repoFqnQueryParam)
    {
        return SupportUtils.readGitRepoFQN(repoFqnQueryParam);
    }
}

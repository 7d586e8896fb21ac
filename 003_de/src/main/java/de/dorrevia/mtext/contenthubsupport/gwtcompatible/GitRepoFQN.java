/*
 * Holds a host id and a repo id as an immutable pair, which Jackson builds from the JSON
 * properties "hostId" and "repoId". Either may be null here, unlike in GitContext. Its text form
 * "hostId:repoId" comes from SupportUtils. fromString splits at the first ":", so "h:a:b" reads
 * back as host "h" and repo "a:b".
 */
package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Fully qualified name for Git repository
 * This is where a repository is hosted (hostId) and how it is named in that host (repoId).
 */
public class GitRepoFQN
{
	private final String mHostId;
	private final String mRepoId;
	@JsonCreator
	public GitRepoFQN(@JsonProperty("hostId") String hostId,@JsonProperty("repoId") String repoId)
	{
		this.mHostId = hostId;
		this.mRepoId = repoId;
	}
	
	public String getHostId()
	{
		return this.mHostId;
	}
	
	public String getRepoId()
	{
		return this.mRepoId;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		GitRepoFQN gitRepoFQN = (GitRepoFQN) o;
		return Objects.equals(this.mHostId, gitRepoFQN.mHostId) &&
				Objects.equals(this.mRepoId, gitRepoFQN.mRepoId);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(this.mHostId, this.mRepoId);
	}
	
	@Override
	public String toString()
	{
		return SupportUtils.writeGitRepoFQN(this.mHostId, this.mRepoId);
	}
	
	public static GitRepoFQN fromString(String repoFqnQueryParam)
	{
		return SupportUtils.readGitRepoFQN(repoFqnQueryParam);
	}
}

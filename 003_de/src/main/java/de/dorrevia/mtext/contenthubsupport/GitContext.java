/*
 * Pairs a repository FQN with a branch as an immutable value, requiring host, repo and branch to
 * be non-null. It converts to and from the "hostId:repoId:branch" text that SupportUtils writes.
 * equals and hashCode cover both fields, so instances can serve as map keys.
 */
package de.dorrevia.mtext.contenthubsupport;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.SupportUtils;

import java.util.Objects;
import java.util.Optional;

/**
 * Repository and branch
 */
public class GitContext
{
	private final GitRepoFQN mRepoFQN;
	private final String mBranch;
	
	public GitContext(String hostId, String repoId, String branch)
	{
		this(new GitRepoFQN(hostId, repoId), branch);
	}
	
	public GitContext(GitRepoFQN repoFQN, String branch)
	{
		if (repoFQN == null || repoFQN.getHostId() == null || repoFQN.getRepoId() == null || branch == null)
		{

			throw new IllegalArgumentException("Invalid git context, all values must be set: repoFQN=" + repoFQN + ", branch=" + branch);
		}
		this.mRepoFQN = repoFQN;
		this.mBranch = branch;
	}
	
	public GitContext withBranch(String branch)
	{
		return new GitContext(this.mRepoFQN.getHostId(), this.mRepoFQN.getRepoId(), branch);
	}
	
	public String getBranch()
	{
		return mBranch;
	}
	
	public GitRepoFQN getRepoFQN()
	{
		return mRepoFQN;
	}
	
	public String getRepoId()
	{
		return this.mRepoFQN.getRepoId();
	}
	
	public String getHostId()
	{
		return this.mRepoFQN.getHostId();
	}
	
	/**
	 * readGitContext splits on ":" and drops trailing empty strings, so "h:r:" (empty branch)
	 * yields two parts and "h:r:b:x" yields four. Both return empty, as does any branch that
	 * itself contains ":".
	 */
	public static Optional<GitContext> fromString(String gitCtxString)
	{
		String[] parts = SupportUtils.readGitContext(gitCtxString);
		if (parts.length != 3)
		{
			return Optional.empty();
		}
		return Optional.of(new GitContext(parts[0], parts[1], parts[2]));
	}
	
	@Override
	public String toString()
	{
		return SupportUtils.writeGitContext(mRepoFQN, mBranch);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(this.mRepoFQN, this.mBranch);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		GitContext that = (GitContext) obj;

		return Objects.equals(this.mRepoFQN, that.mRepoFQN) &&
				Objects.equals(this.mBranch, that.mBranch);
	}
}

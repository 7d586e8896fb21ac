/*
 * Pairs a repository identity (host and repository ID) with a branch name in an unchanging value.
 * Instances come from the constructors, from withBranch, or from fromString, which parses through
 * SupportUtils.readGitContext, and toString writes the same form back through
 * SupportUtils.writeGitContext. Every path ends in the GitRepoFQN constructor, which rejects null
 * parts.
 */
package de.dorrevia.mtext.contenthubsupport;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.SupportUtils;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable value object for a git context:
 * Host and repository ID and current branch reference.
 */
public class GitContext
{
	private final GitRepoFQN mRepoFQN;
	private final String mBranch;
	
	public GitContext(String hostId, String repoId, String branch)
	{
		this(new GitRepoFQN(hostId, repoId), branch);
	}
	
	/**
	 * @param repoFQN Must not be null.
	 * @param branch must not be null!
	 */
	public GitContext(GitRepoFQN repoFQN, String branch)
	{
		// Checks the host and repository IDs inside the FQN as well, so an FQN holding a null ID
		// fails here with IllegalArgumentException.
		if (repoFQN == null || repoFQN.getHostId() == null || repoFQN.getRepoId() == null || branch == null)
		{
			throw new IllegalArgumentException("Invalid git context, all values must be set: repoFQN=" + repoFQN + ", branch=" + branch);
		}
		this.mRepoFQN = repoFQN;
		this.mBranch = branch;
	}
	
	public GitContext withBranch(String branch)
	{
		// Returns a new instance instead of changing this one, and a null branch throws just as
		// the constructor does.
		return new GitContext(this.mRepoFQN.getHostId(), this.mRepoFQN.getRepoId(), branch);
	}

	public String getBranch() 
	{
		return this.mBranch;
	}

	public GitRepoFQN getRepoFQN() 
	{
		return this.mRepoFQN;
	}
	
	public String getRepoId() 
	{
		return this.mRepoFQN.getRepoId();
	}
	
	public String getHostId() 
	{
		return this.mRepoFQN.getHostId();
	}
	
	public static Optional<GitContext> fromString(String gitCtxString)
	{
		String[] parts = SupportUtils.readGitContext(gitCtxString);
		// Any result other than exactly three parts gives an empty Optional instead of an
		// exception.
		if (parts.length != 3)
		{
			return Optional.empty();
		}
		
		return Optional.of(new GitContext(parts[0], parts[1], parts[2]));
	}
	
	@Override
	public String toString()
	{
		return SupportUtils.writeGitContext(this.mRepoFQN, this.mBranch);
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
		// Because getClass is compared, an instance of a subclass never equals a plain GitContext.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		GitContext that = (GitContext) obj;
		return Objects.equals(this.mRepoFQN, that.mRepoFQN) && Objects.equals(this.mBranch, that.mBranch);
	}
}

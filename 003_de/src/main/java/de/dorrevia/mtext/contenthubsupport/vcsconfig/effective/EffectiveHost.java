package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.List;

/**
 * A class representing a specified GIT host and its associated repositories from
 * which Content Hub can clone.
 */
public class EffectiveHost {

	/**
	 * The unique ID for the host.
	 */
	private String mID;

	/**
	 * The type of the git host.
	 */
	private GitHostType mGitHostType;

	/**
	 * The associated repositories on the host that Content Hub can clone. 
	 */
	private List<EffectiveRepo> mRepos;

	/**
	 * Default constructor. Initializes the host ID, the host type and the
	 * list of repositories.
	 * @param id host ID
	 * @param gitHostType type of the host
	 * @param repos list of all associated repositories for the host
	 */
	public EffectiveHost(String id, GitHostType gitHostType, List<EffectiveRepo> repos) {
		// The repo list is stored as given and later iterated, so it must not be null. The factory
		// passes an empty list and adds repos through getRepos.
		mID = id;
		mRepos = repos;
		mGitHostType = gitHostType;
	}

	/**
	 * Get the unique ID for the host.
	 * @return the host ID
	 */
	public String getId() {
		return mID;
	}
	
	/**
	 * Set the unique ID for the host.
	 * @param id host ID
	 */
	public void setId(String id) {
		mID = id;
	}
	
	/**
	 * Get a list of the associated repositories on the host that Content Hub can clone.
	 * @return a list of repositories from host that Content Hub can clone
	 */
	public List<EffectiveRepo> getRepos() {
		// This returns the live list, which the factory appends to.
		return mRepos;
	}

	/**
	 * Set a list of the associated repositories on the host that Content Hub can clone.
	 * @param repos list of all associated repositories for the host
	 */
	public void setRepos(List<EffectiveRepo> repos) {
		mRepos = repos;
	}
	
	/**
	 * Get the repository entry for a single repository on the host.
	 * @param repoId the ID of the requested repository on the host
	 * @return the repository entry or {@code null} if the repository is not configured
	 */
	public EffectiveRepo getRepo(String repoId) {
		for (var effectiveRepo : mRepos) {
			// The first repo with an equal ID wins, and the factory rejects duplicates before
			// adding. A stored repo with a null ID throws NullPointerException.
			if (effectiveRepo.getRepoId().equals(repoId)) {
				return effectiveRepo;
			}
		}
		return null;
	}

	/**
	 * Getter for type of git host
	 * @return the git host type
	 */
	public GitHostType getGitHostType() {
		return mGitHostType;
	}

	/**
	 * Setter for host type
	 * @param gitHostType the git host type
	 */
	public void setGitHostType(GitHostType gitHostType) {
		mGitHostType = gitHostType;
	}

	@Override
	public String toString() {
		var b = new StringBuilder();
		// The output is one header line, then one tab-indented line per repo, for example "ID: h1,
		// GitHostType: GITHUB\n\t<repo>\n".
		b.append("ID: ")
		 .append(mID)
		 .append(", GitHostType: ")
		 .append(mGitHostType)
		 .append("\n");
		for (var effectiveRepo : mRepos) {
			b.append("\t").append(effectiveRepo).append("\n");
		}
		return b.toString();
	}
}

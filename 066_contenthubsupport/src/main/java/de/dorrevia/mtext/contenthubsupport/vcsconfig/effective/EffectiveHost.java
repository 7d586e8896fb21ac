/*
 * Groups the effective repos of one host together with the host's id and Git host type.
 * EffectiveConfig finds a host by id and then calls getRepo on it to reach a single repo. toString
 * writes a header line for the host and then the summary of each repo, and EffectiveConfig joins
 * these blocks for all hosts.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;

import java.util.List;

/**
 * This class is used to combine all repos for a host with a specific type.
 *
 * @see EffectiveRepo
 * @see GitHostType
 */
public class EffectiveHost {

    private String mID;

    private GitHostType mGitHostType;

    private List<EffectiveRepo> mRepos;

    /**
     * The repo list is kept by reference, so later changes the caller makes to it show up in
     * getRepo and toString.
     */
    public EffectiveHost(String id, GitHostType gitHostType, List<EffectiveRepo> repos) {
        mID = id;
        mRepos = repos;
        mGitHostType = gitHostType;
    }

    public String getId() {
        return mID;
    }

    public void setId(String id) {
        mID = id;
    }

    public List<EffectiveRepo> getRepos() {
        return mRepos;
    }

    public void setRepos(List<EffectiveRepo> repos) {
        mRepos = repos;
    }

    /**
     * Searches the list in order and returns the first repo whose id equals repoId, or null if
     * none does. When ids are duplicated, the earlier entry wins.
     */
    public EffectiveRepo getRepo(final String repoId) {
        for (final EffectiveRepo effectiveRepo : mRepos) {
            if (effectiveRepo.getRepoId().equals(repoId)) {
                return effectiveRepo;
            }
        }
        return null;
    }

    public GitHostType getGitHostType() {
        return mGitHostType;
    }

    public void setGitHostType(GitHostType gitHostType) {
        mGitHostType = gitHostType;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // For example, a host "h1" with two repos gives "ID: h1, GitHostType: …" followed by two
        // lines, each starting with a tab and ending with a newline.
        b.append("ID: ").append(mID).append(", GitHostType: ").append(mGitHostType).append("\n");
        for (final EffectiveRepo effectiveRepo : mRepos) {
            b.append("\t").append(effectiveRepo).append("\n");
        }
        return b.toString();
    }
}

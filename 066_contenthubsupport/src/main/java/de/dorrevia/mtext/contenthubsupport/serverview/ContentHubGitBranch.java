/*
 * Carries one git branch and its latest commit: name, commit message, SHA, author and committer
 * with their two long timestamps, and a default-branch flag. It is either built empty and filled
 * by setters, or built in one call through the full constructor.
 */
package de.dorrevia.mtext.contenthubsupport.serverview;

public class ContentHubGitBranch {
    private String mName;
    private String mLastCommitMessage;
    private String mSha;
    private String mAuthor;
    private long mDate;
    private String mCommitter;
    private long mCommitDate;
    /**
     * With the no-argument constructor this stays false until setDefaultBranch is called.
     */
    private boolean mDefaultBranch;

    public ContentHubGitBranch() {

    }

    /**
     * Argument order matters: date follows author and commitDate follows committer. Both are long,
     * so swapping them still compiles but mixes up the two timestamps.
     */
    public ContentHubGitBranch(String name, String lastCommitMessage, String sha, String author, long date, String committer, long commitDate, boolean defaultBranch) {
        mName = name;
        mLastCommitMessage = lastCommitMessage;
        mSha = sha;
        mAuthor = author;
        mDate = date;
        mCommitter = committer;
        mCommitDate = commitDate;
        mDefaultBranch = defaultBranch;
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLastCommitMessage() {
        return mLastCommitMessage;
    }

    public void setLastCommitMessage(String lastCommitMessage) {
        mLastCommitMessage = lastCommitMessage;
    }

    public String getSha() {
        return mSha;
    }

    public void setSha(String sha) {
        mSha = sha;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getCommitter() {
        return mCommitter;
    }

    public void setCommitter(String committer) {
        mCommitter = committer;
    }

    public long getCommitDate() {
        return mCommitDate;
    }

    public void setCommitDate(long commitDate) {
        mCommitDate = commitDate;
    }

    public boolean isDefaultBranch() {
        return mDefaultBranch;
    }

    public void setDefaultBranch(boolean defaultBranch) {
        mDefaultBranch = defaultBranch;
    }
}

/*
 * A checked exception that carries a list of GitRepoFQN values, held as OAuth repositories,
 * alongside the usual message and cause. Each constructor mirrors an Exception constructor, takes
 * the list as its last argument and stores it in one field that getOAuthRepos returns.
 */
package de.dorrevia.mtext.contenthubsupport.serverview.exceptions;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;

import java.util.List;

public class UnsupportedGitModeAuthException extends Exception {
    /**
     * Package-private and not final; the list reference is kept as passed, with no copy or null
     * check.
     */
    List<GitRepoFQN> mOAuthRepos;


    public UnsupportedGitModeAuthException(List<GitRepoFQN> pOAuthRepos) {
        mOAuthRepos = pOAuthRepos;
    }

    public UnsupportedGitModeAuthException(final String pMessage, List<GitRepoFQN> pOAuthRepos) {
        super(pMessage);
        mOAuthRepos = pOAuthRepos;
    }

    public UnsupportedGitModeAuthException(final String pMessage, final Throwable pCause, List<GitRepoFQN> pOAuthRepos) {
        super(pMessage, pCause);
        mOAuthRepos = pOAuthRepos;
    }

    public UnsupportedGitModeAuthException(final Throwable pCause, List<GitRepoFQN> pOAuthRepos) {
        super(pCause);
        mOAuthRepos = pOAuthRepos;
    }

    protected UnsupportedGitModeAuthException(final String pMessage,
                                              final Throwable pCause,
                                              final boolean pEnableSuppression,
                                              final boolean pWritableStackTrace, List<GitRepoFQN> pOAuthRepos) {
        super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
        mOAuthRepos = pOAuthRepos;
    }

    public List<GitRepoFQN> getOAuthRepos() {
        return mOAuthRepos;
    }

}

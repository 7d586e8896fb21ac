/*
 * A checked exception that carries the repository it concerns and a flag telling whether an access
 * token was used for authorization; both are fixed at construction and exposed through getters.
 */
package de.dorrevia.mtext.contenthubsupport.serverview.exceptions;

import de.dorrevia.mtext.contenthubsupport.gwtcompatible.GitRepoFQN;

public class GitStaticTokenUnauthorizedException extends Exception {

    private final GitRepoFQN mGitRepoFQN;
    private final boolean mAccessTokenAuthorization;

    public GitStaticTokenUnauthorizedException() {
        // The no-argument form stores a GitRepoFQN built from two empty strings and false, so this
        // form leaves no field null.
        this.mGitRepoFQN = new GitRepoFQN("", "");
        this.mAccessTokenAuthorization = false;

    }

    public GitStaticTokenUnauthorizedException(GitRepoFQN pGitRepoFQN, boolean pWasAccessTokenAuthorization) {
        mGitRepoFQN = pGitRepoFQN;
        mAccessTokenAuthorization = pWasAccessTokenAuthorization;
    }

    public GitRepoFQN getGitRepoFQN() {
        return mGitRepoFQN;
    }

    public boolean hadAccessTokenAuthorization() {
        return mAccessTokenAuthorization;
    }
}

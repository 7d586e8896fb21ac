package de.dorrevia.mtext.contenthubsupport.serverview.exceptions;

/**
 * A repository is inaccessible.
 */
public class InaccessibleRepoException extends Exception {

    /**
     * Carries no message or cause, so only the type signals the condition.
     */
    public InaccessibleRepoException() {
    }
}

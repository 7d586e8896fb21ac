package de.dorrevia.mtext.client.impl.server;

/**
 * Base for a line
 */
public abstract class DocumentLineImpl {

    /**
     * Redeclared public and without a checked exception, so every subclass must supply its own
     * copy.
     */
    @Override
    public abstract Object clone();

}

package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

/**
 * Determines whether ContentHub stores the data in a database or a Git repository.
 */
public enum BackendMode
{
    /**
     * Data is stored in a database.
     */
    DBMODE,

    /**
     * Data is stored in a Git repository.
     */
    GITMODE
}

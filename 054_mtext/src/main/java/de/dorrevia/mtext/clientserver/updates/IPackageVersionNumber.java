package de.dorrevia.mtext.clientserver.updates;

/**
 * Special package version numbers marking package states.
 */
public interface IPackageVersionNumber
{
    /**
     * The markers are negative and pairwise distinct; a new marker needs a value none of these
     * use.
     */
    public static final int UNKNOWN = -1; // no/unknown version
    public static final int INPROGRESS = -2; // package download in progress
    public static final int INSTALLED = -3; // package fully installed
    public static final int INVALID = -4; // Package not valid or incomplete
    public static final int UNDONE = -5; // Package prompted for undo
}

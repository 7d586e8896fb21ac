package de.dorrevia.mtext.docstore.storage;

/**
 * Constants-class for dependencys of packages.
 */

public class PackageDependency
{
    /**
     * Zero means success. UNKNOWNERROR is 1000, well apart from the specific codes 1 to 6, so new
     * codes can be added below it.
     */
    public static final int DEPENDENCY_OK = 0;  // OK ( no error )
    public static final int DEPENDENCY_UNKNOWNERROR = 1000; // an unknown error occured
    public static final int DEPENDENCY_NOSUCHPARENT = 1;      // package with parentId not found
    public static final int DEPENDENCY_SCHEDULEDTOOEARLY = 2; // package is scheduld earlyer as its parent
    public static final int DEPENDENCY_SCHEDULEDTOOLATE = 3; //  package is scheduld later as a dependent package
    public static final int DEPENDENCY_HASCHILDREN = 4; // package has children ( cant be deleted )
    public static final int DEPENDENCY_PARENTERROR = 5; // the parent of the package has an error
    public static final int DEPENDENCY_PARENTHASCHILD = 6; // the parent of the package has a child, which is not a descendant

    /**
     * The private constructor prevents instances; only the constants are used.
     */
    private PackageDependency ()
    {
    }
}

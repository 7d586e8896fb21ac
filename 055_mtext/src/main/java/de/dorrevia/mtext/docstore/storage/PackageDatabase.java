/*
 * Declares the storage contract for packages, package groups and the folders that hold them, on
 * top of Database. Folders can be named by FolderName or by numeric id, and package headers and
 * contents are read separately, by package id alone or by package id plus version number. Package
 * and group status are written as long status numbers, with the STATUS constants giving four
 * negative values. Instances come from PackageDatabaseFactory, out of a DocumentDatabase that also
 * implements PackageDatabaseProvider.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;
import java.util.List;

public interface PackageDatabase extends Database
{
    /**
     * -1, -2 and -4 equal PackageGroup's VERSION_NUMBER_UNKNOWN, VERSION_NUMBER_INPROGRESS and
     * VERSION_NUMBER_INVALID; -3 has no counterpart there, and PackageGroup's -5 (UNDONE) has no
     * status here.
     */
    public static final long STATUS_READY = -1l;
    public static final long STATUS_INPROGRESS = -2l;
    public static final long STATUS_DONE = -3l;
    public static final long STATUS_INVALID = -4l;

    /**
     * Maps a folder name to the numeric id that the id-based overloads below take.
     */
    public long getFolderId ( FolderName folderName )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    public PackageFolderInfo[] getSubfolders ( FolderName parentFolderName )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    /**
     * Unlike the FolderName overload, this declares no FolderNotFoundException, so an unknown
     * parent id cannot be detected through a checked exception.
     */
    public PackageFolderInfo[] getSubfolders ( long parentFolderId )
    throws SeriousStorageException;

    public PackageFolderInfo getFolderInfo ( long folderId )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    public long getActiveVersion ( FolderName folderName )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    public long getActiveVersion ( long folderId )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    /**
     * nVersionMode is an int here, while PackageFolderInfo's constructor takes the version number
     * mode as a long.
     */
    public PackageFolderInfo createFolder ( long parentFolderId, String folderName, int nVersionMode )
    throws
        NotAllowedException,
        SeriousStorageException;

    public void deleteFolder ( long folderId )
    throws
        FolderNotFoundException,
        NotAllowedException,
        SeriousStorageException;

    public void deletePackage ( PackageHeader packageHeader )
    throws
        PackageNotFoundException,
        SeriousStorageException,
        NotAllowedException;

    public void deletePackageGroup ( PackageGroup packageGroup )
    throws
        GroupNotFoundException,
        SeriousStorageException,
        NotAllowedException;

    /**
     * Declares the widest set of exceptions in this interface: group, package and folder lookups
     * plus NotAllowedException.
     */
    public void deleteProject ( FolderName folderName )
    throws
        GroupNotFoundException,
        PackageNotFoundException,
        FolderNotFoundException,
        NotAllowedException,
        SeriousStorageException;

    public boolean existsDependingPackageGroup ( long groupId )
    throws SeriousStorageException;

    public boolean existNewerCompletePackageGroup ( PackageGroup packageGroup )
    throws SeriousStorageException;

    /**
     * Header and content are written together, whereas readPackageHeader and readPackageContent
     * fetch them separately.
     */
    public void writePackage ( PackageHeader packageHeader, PackageContent packageContent )
    throws
        NotAllowedException,
        SeriousStorageException;

    public void writePackageGroup ( PackageGroup packageGroup )
    throws
        NotAllowedException,
        SeriousStorageException;

    public PackageHeader readPackageHeader ( long packageId )
    throws
        PackageNotFoundException,
        FolderNotFoundException,
        SeriousStorageException;

    public PackageContent readPackageContent ( long packageId )
    throws
        FolderNotFoundException,
        PackageNotFoundException,
        SeriousStorageException;

    public PackageHeader readPackageHeader ( long packageId, long versionNumber )
    throws
        PackageNotFoundException,
        FolderNotFoundException,
        SeriousStorageException;

    public PackageContent readPackageContent ( long packageId, long versionNumber )
    throws
        FolderNotFoundException,
        PackageNotFoundException,
        SeriousStorageException;

    public PackageHeaderArrayList findRequiredPackages ( long folderId, long versionNumber )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    public PackageHeader[] getFolderPackageHeaders ( long folderId )
    throws
        FolderNotFoundException,
        SeriousStorageException;

    public PackageHeader[] getPackageHeaders ( long packageId )
    throws SeriousStorageException;

    public PackageHeader[] getPackageHeaders ( long folderId, long[] packageIdArray,
        long[] versionNumberArray )
    throws SeriousStorageException;

    public PackageGroup[] getPackageGroups ()
    throws SeriousStorageException;

    public PackageGroup[] getChildrenPackageGroups ( long parentGroupId )
    throws SeriousStorageException;

    public String[] getPackageGroupNames ()
    throws SeriousStorageException;

    public PackageGroup[] getPackageGroupsByName ( String name )
    throws SeriousStorageException;

    public PackageGroup getPackageGroup ( long groupId )
    throws SeriousStorageException;

    /**
     * Looks up by name and version label string, while getPackageGroup takes a numeric id;
     * PackageGroup.getPreviousVersion uses getPackageGroup to follow dependency ids.
     */
    public PackageGroup getParentPackageGroup ( String name, String version )
    throws SeriousStorageException;

    public long activatePackageGroup ( PackageGroup packageGroup )
    throws
        SqlExecutionException,
        SeriousStorageException,
        NotAllowedException;

    public void updatePackageGroupActivationDate ( PackageGroup packageGroup )
    throws
        SeriousStorageException,
        NotAllowedException;

    /**
     * The status numbers defined in this interface are the STATUS constants above.
     */
    public void setPackageStatus ( long packageId, long statusNumber )
    throws
        SqlExecutionException,
        SeriousStorageException,
        NotAllowedException;

    /**
     * The argument order is status first and folder id second, the reverse of setPackageStatus.
     */
    public void setPackagesStatus ( long statusNumber, long folderId )
    throws
        SqlExecutionException,
        SeriousStorageException,
        NotAllowedException;

    /**
     * Unlike the package status setters this returns a boolean; the overload below adds a max
     * argument.
     */
    public boolean setPackageGroupStatus ( long groupId, long statusNumber )
    throws
        SqlExecutionException,
        SeriousStorageException,
        NotAllowedException;

    public boolean setPackageGroupStatus ( long groupId, long statusNumber, long max )
    throws
        SqlExecutionException,
        SeriousStorageException,
        NotAllowedException;

    public long getNextPackageGroupId ()
    throws SeriousStorageException;

    public List getScheduledPackageGroups ()
    throws SeriousStorageException;

    /**
     * The two overloads differ only in naming the folder by id or by FolderName; activationGroup
     * is a group id, for which PackageHeader defaults to PackageGroup.GROUP_ID_UNKNOWN.
     */
    public PackageHeader createPackage ( long folderId, DocumentUser createdBy,
                                         long version, Date creationDate, long activationGroup, PackageType type, PackageContent content )
    throws
        SeriousStorageException,
        NotAllowedException;

    public PackageHeader createPackage ( FolderName folderName, DocumentUser createdBy,
                                         long version, Date creationDate, long activationGroup, PackageType type, PackageContent content )
    throws
        SeriousStorageException,
        NotAllowedException;

    /**
     * The parameters mirror the PackageGroup constructor, except that the scheduler is a
     * DocumentUser instead of a GUID and there is no scheduled date; in PackageGroup, depends must
     * be a comma-separated list of long ids.
     */
    public PackageGroup createPackageGroup ( String name, long groupId, String versionLabel, long version,
        String creatorGUID, String creatorName, Date creationDate, DocumentUser scheduledBy,
        Date activateDate, String description, String depends, PackageType type )
    throws
        SeriousStorageException,
        NotAllowedException;

    public PackageGroup getScheduledPackageGroup ( long groupId )
    throws SeriousStorageException;

    public long[] getScheduledPackageGroupIds ()
    throws SeriousStorageException;

    public long[] getPackagesForUndo ( long groupId, long version )
    throws SeriousStorageException;

    public long generatePackageNumber ()
    throws SeriousStorageException;

    public PackageGroup[] getRunningPackages ()
    throws SeriousStorageException;

    public int getPackageGroupCount ( long folderId )
    throws SeriousStorageException;

    /**
     * The only method here that declares no checked exception.
     */
    public void setOptions ( DatabaseOptions options );
}

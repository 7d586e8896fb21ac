/*
 * Reads a client's store of installed packages through prepared JDBC statements whose table names
 * are joined to getDatabasePrefix(). The store holds a folder tree, versioned package headers and
 * their blobs for each folder, and package groups. Folder paths resolve level by level to an id,
 * and that id keys the version, header and content queries; header rows are mapped by
 * retrieveHeader, and group rows by one repeated PackageGroup constructor call. Each statement and
 * result set is closed in nested finally blocks, and each SQLException goes to
 * handleSeriousSQLException, after which a method returns a fallback such as -1, null, false or an
 * empty result. Groups with a positive version are cached for each instance, and
 * generatePackageNumber is the only public method that writes, inside its own connection and
 * serialized transaction.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * Database to use with lite client.
 */
@SuppressFBWarnings("SECSQLIJDBC")
public abstract class LitePackageDatabase extends CommonDatabase implements PackageDatabase {

    /**
     * Labels of generated package groups start with this prefix followed by a number.
     * getHighestBasePackageVersionNumber strips the prefix, so "9999.0.0.12" yields 12, and it
     * ignores labels without the prefix.
     */
    public static final String GENERATED_PACKAGES_VERSION_PREFIX = "9999.0.0.";

    /**
     * Cache of package groups keyed by group id. Only getPackageGroup fills it, and only for
     * groups whose version is above zero. Nothing in this class removes entries, so a cached group
     * is returned unchanged for the life of this object.
     */
    private final HashMap<Long, PackageGroup> mPackageGroups = new HashMap<Long, PackageGroup>();

    /**
     * Shared select list for package header rows; each header query appends its own where and
     * order clauses. The columns must include every one that retrieveHeader reads, so an override
     * in a subclass has to keep them.
     */
    protected String retrievePackageHeaderQuery() {
        return " select" + " IPIDENT, IPFOLDER, IPVERSION, IPCREATORGUID, "
            + " IPCREATEDDATE, IPACTIVATEDATE, IPACTIVATEGROUP, IPTYPE " + " from " + getDatabasePrefix()
            + " MXCSINSTPCKGS ";
    }

    /**
     * Shared select list for package group rows; each group query appends its own where or order
     * clause. PGDEPENDS is selected but not passed to the PackageGroup constructor, because the
     * group methods use it only in their where clauses.
     */
    protected String retrievePackageGroupQuery() {
        return " select" + " PGIDENT, PGNAME,"
            + " PGVERSIONLABEL, PGVERSION, " + " PGCREATORGUID, PGCREATORNAME,"
            + " PGCREATEDDATE, PGACTIVATEDATE, " + " PGDESCRIPTION, PGDEPENDS, PGTYPE,"
            + " PGSCHEDULERGUID, PGSCHEDULEDDATE, PGDEPENDENCIES " + " from " + getDatabasePrefix()
            + " MXCSPACKAGEGROUPS ";
    }

    /**
     * Constructor for LitePackageDatabase.
     *
     * @param dataSource
     * @param log
     */
    protected LitePackageDatabase(DataSource dataSource, ILogger log) {
        // Only forwards to CommonDatabase; the group cache starts empty for every new instance.
        super(dataSource, log);
    }

    /**
     * Constructor for LitePackageDatabase.
     *
     * @param connection
     * @param log
     */
    protected LitePackageDatabase(DatabaseConnection connection, ILogger log) {
        super(connection, log);
    }

    /**
     * Resolves one level of the folder tree: the id of the child named folderName directly below
     * parentId. If several rows match, the first one the database returns wins. If none matches, a
     * FolderNotFoundException carrying the name is thrown. The -1 after the handler reaches the
     * caller only if handleSeriousSQLException returns rather than throws.
     */
    public long getFolderId(long parentId, String folderName) throws FolderNotFoundException, SeriousStorageException {
        try {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select INSFIDENT  " + " from " + getDatabasePrefix() + "MXCSINSTFOLDERS  "
                    + " where INSFPARENT = ? " + "    and INSFNAME = ? ");
            try {
                prepared.setLong(1, parentId);
                prepared.setString(2, folderName);
                ResultSet result = prepared.executeQuery();
                try {
                    if (!result.next()) {
                        throw new FolderNotFoundException("Folder '" + folderName + "' was not found (parent ID = "
                            + parentId + ").", folderName);
                    }
                    return result.getLong("INSFIDENT");
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return -1;
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getFolderId(FolderName)
     */
    @Override
    public long getFolderId(FolderName folderName) throws FolderNotFoundException, SeriousStorageException {
        try {
            String[] folderNames = folderName.getPathElements();
            // The first path element is looked up with parent id -1. An empty path skips the loop
            // and returns this -1 without any query.
            long actualFolderId = -1;
            if (folderNames.length > 0) {
                // prepare statement before loop to save some queries
                PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "select INSFIDENT  " + " from " + getDatabasePrefix() + "MXCSINSTFOLDERS  "
                        + " where INSFPARENT = ?" + " and INSFNAME = ? ");
                try {
                    ResultSet result = null;
                    // Each pass uses the id found so far as the parent of the next name. For the
                    // path a/b: (-1, "a") gives 5, then (5, "b") gives 9, and 9 is returned.
                    for (int index = 0; index < folderNames.length; index++) {
                        prepared.setLong(1, actualFolderId);
                        prepared.setString(2, folderNames[index]);
                        result = prepared.executeQuery();
                        try {
                            if (!result.next()) {
                                // The index counts from zero, so a missing first element is
                                // reported at the 0th level. The exception carries the whole
                                // FolderName, not only the failing element.
                                String msg =
                                    "Folder '" + folderName.toString() + "' was not found (failed on " + index
                                        + "th level, subfolder '" + folderNames[index] + "', parent ID = "
                                        + actualFolderId + ").";
                                throw new FolderNotFoundException(msg, folderName);
                            }
                            actualFolderId = result.getLong("INSFIDENT");
                        } finally {
                            // Each level's result set is closed before the next executeQuery
                            // reuses the same statement.
                            result.close();
                        }
                    }
                } finally {
                    prepared.close();
                }
            }
            return actualFolderId;
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return -1;
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getSubfolders(FolderName)
     */
    @Override
    public PackageFolderInfo[] getSubfolders(FolderName rootFolderName) throws FolderNotFoundException,
        SeriousStorageException {
        // The path is resolved first, so an unknown path raises FolderNotFoundException from
        // getFolderId before the subfolder query runs.
        long rootFolderId = getFolderId(rootFolderName);
        return getSubfolders(rootFolderId);
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getSubfolders(long)
     */
    @Override
    public PackageFolderInfo[] getSubfolders(long rootFolderId) throws SeriousStorageException {
        // The condition INSFPARENT <> INSFIDENT drops a row that names itself as its own parent,
        // so such a folder is never listed as its own child. The existence of rootFolderId is not
        // checked: an unknown id simply yields an empty array.
        try {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select INSFIDENT, " + " INSFPARENT, " + " INSFNAME, " + " INSFSYSATTR, "
                    + " INSFACTIVEVERSION  " + " from " + getDatabasePrefix() + "MXCSINSTFOLDERS  "
                    + " where INSFPARENT = ? " + "  and INSFPARENT <> INSFIDENT ");
            try {
                prepared.setLong(1, rootFolderId);
                ResultSet result = prepared.executeQuery();
                try {
                    PackageFolderInfoList list = new PackageFolderInfoList();
                    while (result.next()) {
                        // Each child is built with rootFolderId as its parent id. The folder id
                        // comes from the row, in the order the database returns the rows, since
                        // there is no order by.
                        list.add(readFolderInfo(result, rootFolderId, result.getLong("INSFIDENT")));
                    }
                    return list.toArray();
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getFolderInfo(long)
     */
    @Override
    public PackageFolderInfo getFolderInfo(long folderId) throws FolderNotFoundException, SeriousStorageException {
        // Unlike getSubfolders, this takes the parent id from the row itself. The
        // FolderNotFoundException here has no FolderName, because only the numeric id is known.
        try {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select INSFPARENT, " + " INSFNAME, " + " INSFSYSATTR, " + " INSFACTIVEVERSION  "
                    + " from " + getDatabasePrefix() + "MXCSINSTFOLDERS  " + " where INSFIDENT = ? ");
            try {
                prepared.setLong(1, folderId);
                ResultSet result = prepared.executeQuery();
                try {
                    if (!result.next()) {
                        throw new FolderNotFoundException("Folder with ID = " + folderId + " was not found.",
                            (FolderName) null);
                    } else {
                        return readFolderInfo(result, result.getLong("INSFPARENT"), folderId);
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * Maps the columns that the folder queries share (INSFACTIVEVERSION, INSFNAME, INSFSYSATTR)
     * from the current row. The caller passes the parent and folder ids because each query gets
     * them from different places: an argument or a selected column.
     */
    protected PackageFolderInfo readFolderInfo(ResultSet result, long rootId, long folderId) throws SQLException,
        SeriousStorageException {
        PackageFolderInfo folder =
            new PackageFolderInfo(rootId, folderId, result.getLong("INSFACTIVEVERSION"));
        folder.setName(result.getString("INSFNAME"));
        folder.setSysAttr(result.getInt("INSFSYSATTR"));
        return folder;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getActiveVersion(FolderName)
     */
    @Override
    public long getActiveVersion(FolderName rootFolderName) throws FolderNotFoundException, SeriousStorageException {
        // Path first, then id, so both overloads share readActiveVersion and its not-found
        // handling.
        long rootFolderId = getFolderId(rootFolderName);
        return getActiveVersion(rootFolderId);
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getActiveVersion(long)
     */
    @Override
    public long getActiveVersion(long folderId) throws FolderNotFoundException, SeriousStorageException {
        // readActiveVersion lets SQLException through, so this is where such errors reach
        // handleSeriousSQLException. readPackageHeader(long, long) calls this for the version
        // value -1.
        try {
            return readActiveVersion(folderId);
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return -1;
        }
    }

    /**
     * Returns the stored INSFACTIVEVERSION of one folder, or throws FolderNotFoundException when
     * no row has that id. SQL errors are left to the caller.
     */
    protected long readActiveVersion(long folderId) throws SQLException, FolderNotFoundException,
        SeriousStorageException {
        PreparedStatement prepared = getJDBConnection().prepareStatement(
            " select INSFACTIVEVERSION   " + " from " + getDatabasePrefix() + "MXCSINSTFOLDERS   "
                + " where INSFIDENT = ? ");
        try {
            prepared.setLong(1, folderId);
            ResultSet result = prepared.executeQuery();
            try {
                if (!result.next()) {
                    throw new FolderNotFoundException("Folder with ID = " + folderId + " was not found.",
                        (FolderName) null);
                } else {
                    return result.getLong("INSFACTIVEVERSION");
                }
            } finally {
                result.close();
            }
        } finally {
            prepared.close();
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#readPackageHeader(long)
     */
    @Override
    public PackageHeader readPackageHeader(long packageId) throws PackageNotFoundException, SeriousStorageException {
        // The header id is taken from the argument, since the query matched on it, and
        // retrieveHeader fills in the remaining columns.
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(retrievePackageHeaderQuery() + "  where IPIDENT = ? ");
            try {
                prepared.setLong(1, packageId);
                ResultSet result = prepared.executeQuery();
                try {
                    if (!result.next()) {
                        throw new PackageNotFoundException("Package with ID = " + packageId + " was not found.");
                    } else {
                        PackageHeader header = new PackageHeader(packageId);
                        retrieveHeader(result, header);
                        return header;
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#readPackageHeader(long, long)
     */
    @Override
    public PackageHeader readPackageHeader(long folderId, long versionNum) throws PackageNotFoundException,
        FolderNotFoundException, SeriousStorageException {

        // A version of -1 stands for the folder's active version, which is read first; an unknown
        // folder id therefore raises FolderNotFoundException here. Any other value, including
        // other negative ones, is queried as given.
        long version = versionNum;
        if (version == -1L) {
            version = getActiveVersion(folderId);
        }

        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageHeaderQuery() + "  where IPFOLDER = ?   and IPVERSION = ? ");
            try {
                prepared.setLong(1, folderId);
                prepared.setLong(2, version);
                ResultSet result = prepared.executeQuery();
                try {
                    if (!result.next()) {
                        throw new PackageNotFoundException("Package with version = " + version
                            + " was not found in folder with ID = " + folderId + ".");
                    } else {
                        // The package id is read from the row here, because only folder and
                        // version were known.
                        PackageHeader header = new PackageHeader(result.getLong("IPIDENT"));
                        retrieveHeader(result, header);
                        return header;
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#findRequiredPackages(long, long)
     */
    @Override
    public PackageHeaderArrayList findRequiredPackages(long folderId, long lastInstalledVersion)
        throws FolderNotFoundException, SeriousStorageException {
        // Returns headers in ascending version order, starting at the newest type-1 package above
        // lastInstalledVersion, or at lastInstalledVersion + 1 when there is none. Example:
        // installed 3, stored versions 2 to 8, type-1 packages at 5 and 7: the start is 7, so 7
        // and 8 are returned. With no type-1 package above 3, versions 4 to 8 are returned. The
        // result stays null only when an SQL error was handled.
        PackageHeaderArrayList result = null;
        try {
            // oldest stored version; if it is newer than the last installed one, older packages are missing
            boolean isFirstPackage = false;
            // findLastestVersion returns the smallest stored version through min(). For a folder
            // without packages, min yields SQL NULL, which getLong reads as 0, so the flag is then
            // set only for a negative lastInstalledVersion.
            long firstPackageVersion = findLastestVersion(folderId);
            // Example: stored versions 10 to 12 and installed 3. Since 10 > 3, whichever header
            // comes first in the result is re-typed as COMPLETE below.
            if (firstPackageVersion > lastInstalledVersion) {
                isFirstPackage = true;
            }

            // findLastCompleteVersion reads rows in descending order, so this is the highest
            // type-1 version above the installed one, not the lowest.
            long minVersion = findLastCompleteVersion(folderId, lastInstalledVersion);
            if (minVersion == -1L) {
                minVersion = lastInstalledVersion + 1L;
            }

            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageHeaderQuery()
                        + "  where IPFOLDER = ?   and IPVERSION >= ?   order by IPVERSION ");
            try {
                prepared.setLong(1, folderId);
                prepared.setLong(2, minVersion);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    result = new PackageHeaderArrayList();
                    while (queryResult.next()) {
                        PackageHeader header = new PackageHeader(queryResult.getLong("IPIDENT"));
                        retrieveHeader(queryResult, header);
                        // older packages are missing, so the first package is treated as complete
                        if (isFirstPackage) {
                            header.setPackageType(PackageType.COMPLETE);
                            isFirstPackage = false;
                        }
                        result.addHeader(header);

                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * search for the latest complete package created before version
     * @param folderId
     * @param version
     * @return package id
     * @throws SeriousStorageException
     */
    protected long findLastCompletePreviousPackage(long folderId, long version) throws SeriousStorageException {
        // Returns the highest package id (not version) among type-1 packages of the folder whose
        // version lies below version. A max() query always returns one row, so the -1 branch is
        // not reached for an empty match; a NULL maximum reads as 0. resultId's -1 is returned
        // only after a handled SQLException.
        long resultId = -1L;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select Max(IPIDENT)  " + " from " + getDatabasePrefix() + "MXCSINSTPCKGS  "
                        + " where IPTYPE = ?  " + " and IPFOLDER = ?  " + " and IPVERSION < ? ");
            try {
                prepared.setInt(1, 1);
                prepared.setLong(2, folderId);
                prepared.setLong(3, version);
                ResultSet result = prepared.executeQuery();
                try {
                    if (result.next()) {
                        return result.getInt(1);
                    } else {
                        return -1L;
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return resultId;
    }

    /**
     * get the identifiers of the packages of the specific folder with a version lower than the given version,
     * back to the last complete package before it.
     * The package identifiers are sorted descending, as needed for undo operation
     *
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackagesForUndo(long, long)
     */
    @Override
    public long[] getPackagesForUndo(long folderId, long version) throws SeriousStorageException {
        long result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageHeaderQuery()
                        + "  where IPFOLDER = ?   and IPVERSION < ?   and IPIDENT >= ?   order by IPIDENT DESC ");
            try {
                prepared.setLong(1, folderId);
                prepared.setLong(2, version);
                // The lower id bound comes from findLastCompletePreviousPackage. Example: ids 20
                // (type 1, version 5), 21 (version 6) and 22 (version 7) with version 8 give 22,
                // 21, 20. With no type-1 package below version, the bound is 0 and every package
                // below version is listed.
                long lastCompletePackage = findLastCompletePreviousPackage(folderId, version);
                prepared.setLong(3, lastCompletePackage);
                ResultSet rs = prepared.executeQuery();
                try {
                    ArrayList<Long> resultList = new ArrayList<>();
                    while (rs.next()) {
                        resultList.add(rs.getLong("IPIDENT"));
                    }
                    int resultCount = resultList.size();
                    // No matching package yields null rather than an empty array, so callers must
                    // check for null.
                    if (resultCount > 0) {
                        result = new long[resultCount];
                        for (int i = 0; i < resultList.size(); i++) {
                            result[i] = resultList.get(i).intValue();
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * Returns the smallest IPVERSION stored for the folder. The aggregate returns one row even for
     * a folder without packages, so that case gives 0 (NULL read by getLong), not -1; -1 comes
     * only after a handled SQLException.
     */
    protected long findLastestVersion(long folderId) throws SeriousStorageException {
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select min(IPVERSION) " + " from " + getDatabasePrefix() + "MXCSINSTPCKGS "
                        + " where IPFOLDER = ? ");
            try {
                prepared.setLong(1, folderId);
                ResultSet result = prepared.executeQuery();
                try {
                    if (result.next()) {
                        return result.getLong(1);
                    } else {
                        return -1L;
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return -1L;

    }

    /**
     * Returns the highest version of a type-1 package in the folder above activeVersion: rows come
     * in descending order and only the first is read. Returns -1 when no such package exists or
     * after a handled SQLException.
     */
    protected long findLastCompleteVersion(long folderId, long activeVersion) throws SeriousStorageException {
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select IPVERSION  " + " from " + getDatabasePrefix() + "MXCSINSTPCKGS  "
                        + " where IPFOLDER = ?  " + " and IPTYPE = ?  " + " and IPVERSION > ?  "
                        + " order by IPVERSION desc ");
            try {
                int typeComplete = 1;
                prepared.setLong(1, folderId);
                prepared.setInt(2, typeComplete);
                prepared.setLong(3, activeVersion);
                ResultSet result = prepared.executeQuery();
                try {
                    if (result.next()) {
                        return result.getLong("IPVERSION");
                    } else {
                        return -1L;
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return -1L;
    }

    /**
     * Copies the header columns of the current row into header; the caller has already set the
     * package id through the PackageHeader constructor. Callers may change the package type
     * afterwards, as findRequiredPackages does for its first header.
     */
    protected void retrieveHeader(ResultSet result, PackageHeader header) throws SQLException,
        SeriousStorageException {

        header.setFolderId(result.getLong("IPFOLDER"));
        header.setVersionNumber(result.getLong("IPVERSION"));
        header.setCreatedBy(readUser(result, "IPCREATORGUID"));
        header.setCreationDate(result.getTimestamp("IPCREATEDDATE"));
        header.setActivationDate(result.getTimestamp("IPACTIVATEDATE"));
        header.setActivationGroup(result.getLong("IPACTIVATEGROUP"));
        header.setPackageType(PackageType.getPackageType(result.getInt("IPTYPE")));
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#readPackageContent(long, long)
     */
    @Override
    public PackageContent readPackageContent(long folderId, long version) throws SeriousStorageException,
        FolderNotFoundException, PackageNotFoundException {
        // Resolves folder and version first (-1 meaning the active version), so a missing folder
        // or version raises its exception before the blob table is read.
        PackageHeader header = readPackageHeader(folderId, version);
        return readPackageContent(header.getPackageId());
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#readPackageContent(long)
     */
    @Override
    public PackageContent readPackageContent(long packageId) throws PackageNotFoundException, SeriousStorageException,
        ContentCorruptedException {
        // Reads the blob row for the package id and passes decompress as false, so the returned
        // content keeps whatever compression it was stored with.
        try {
            PreparedStatement prepared =
                getJDBConnection()
                    .prepareStatement(
                        "select IPBCOMPRESSION, IPBDATA  " + " from " + getDatabasePrefix()
                            + "MXCSINSTBLOBS  " + " where IPBIDENT = ? ");
            try {
                prepared.setLong(1, packageId);
                ResultSet result = prepared.executeQuery();
                try {
                    if (!result.next()) {
                        throw new PackageNotFoundException("Blob for package with id " + packageId + " not found.");
                    } else {
                        return readPackageContent(result, false);
                    }
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (ZipException e) {
            throw new ContentCorruptedException("Unable to decompress package " + packageId, e);
        } catch (IOException e) {
            throw new ContentCorruptedException("Unable to decompress package " + packageId, e);
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return null;
        }
    }

    /**
     * @param result
     * @param decompress
     * @return package content
     * @throws IOException
     * @throws ZipException
     * @throws SQLException
     * @throws SeriousStorageException
     */
    protected PackageContent readPackageContent(ResultSet result, boolean decompress) throws IOException, ZipException,
        SQLException, SeriousStorageException {

        // The stored compression code is mapped to Compression and then decides whether the data
        // is passed through or decompressed.
        Compression compress = Compression.getCompression(result.getInt("IPBCOMPRESSION"));

        // only uncompressed or ZIP content can be decompressed
        if ((compress != Compression.NONE) && (compress != Compression.ZIP) && decompress) {
            // The check applies only when decompression is requested. With decompress false, any
            // compression code passes through unchanged to the caller.
            throw new ContentCorruptedException(
                "Package content couldn't be read - found compression method is not supported (compression: "
                    + compress + ").");
        }
        InputStream input = result.getBinaryStream("IPBDATA");
        try {
            // A NULL blob column gives a null stream, returned as content without data but with
            // the stored compression.
            if (input == null) {
                return new PackageContent((InputStream) null, compress);
            } else {
                InputStream buffered = new BufferedInputStream(input);
                try {
                    // Data is passed on as it is when stored uncompressed or when decompression
                    // was not requested; otherwise only ZIP content reaches the decompressor.
                    if ((compress == Compression.NONE) || !decompress) {
                        return new PackageContent(buffered, compress);
                    } else {
                        // mCompressor comes from the superclass. Its output is labelled
                        // Compression.NONE, because the content is now plain.
                        InputStream unpacked = mCompressor.decompress(buffered);
                        try {
                            return new PackageContent(unpacked, Compression.NONE);
                        } finally {
                            unpacked.close();
                        }
                    }
                } finally {
                    // The finally blocks close the decompressed, buffered and raw streams before
                    // the method returns, so PackageContent has to take what it needs from the
                    // stream while it is being constructed.
                    buffered.close();
                }
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getScheduledPackageGroups()
     */
    @Override
    public List getScheduledPackageGroups() throws SeriousStorageException {
        // Selects groups whose PGVERSION is -1 or lower, in ascending id order, so the -2 groups
        // listed by getRunningPackages are included. The raw list is empty rather than null when
        // nothing matches or an SQL error was handled.
        ArrayList result = new ArrayList();
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + "  where PGVERSION <= -1  order by PGIDENT");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    while (queryResult.next()) {
                        PackageGroup group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        result.add(group);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getScheduledPackageGroup(long)
     */
    @Override
    public PackageGroup getScheduledPackageGroup(long groupId) throws SeriousStorageException {
        // Same version filter as getScheduledPackageGroups, for one id: null when the group does
        // not exist or its version is above -1.
        PackageGroup group = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + "  where PGVERSION <= -1  and PGIDENT = ?");
            try {
                prepared.setLong(1, groupId);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    if (queryResult.next()) {
                        group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return group;
    }

    /**
     * Lists every group id. Returns null, not an empty array, when the table is empty; each id
     * passes through intValue before it is stored.
     */
    public long[] getPackageGroupIDs() throws SeriousStorageException {
        long result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement("select distinct  PGIDENT  from "
                    + getDatabasePrefix() + "MXCSPACKAGEGROUPS ");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<Long> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        long groupId = queryResult.getLong("PGIDENT");
                        resultList.add(groupId);
                    }
                    int resultCount = resultList.size();
                    if (resultCount > 0) {
                        result = new long[resultCount];
                        for (int i = 0; i < resultList.size(); i++) {
                            result[i] = resultList.get(i).intValue();
                        }
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageGroup(long)
     */
    @Override
    public PackageGroup getPackageGroup(long packageGroup) throws SeriousStorageException {
        // Cache hits return without a query. A miss reads the row, and only groups with a version
        // above zero are stored. Example: a group with version 3 is cached after the first call,
        // while a group with version -2 is re-read on every call. A missing id yields null, which
        // is not cached, so it is queried again each time.
        Long key = packageGroup;
        PackageGroup result = mPackageGroups.get(key);
        if (result != null) {
            return result;
        }

        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(retrievePackageGroupQuery() + "where PGIDENT = ? ");
            try {
                prepared.setLong(1, packageGroup);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    if (queryResult.next()) {
                        result =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        // cache only package groups with a positive version
                        if (result.getVersion() > 0L) {
                            mPackageGroups.put(key, result);
                        }
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getFolderPackageHeaders(long)
     */
    @Override
    public PackageHeader[] getFolderPackageHeaders(long folderId) throws FolderNotFoundException,
        SeriousStorageException {
        // A folder id without packages gives an empty array; the id is not checked against the
        // folder table. Rows come in database order, since there is no order by.
        PackageHeader result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageHeaderQuery() + "  where IPFOLDER = ? ");
            try {
                prepared.setLong(1, folderId);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    result = processHeaderListQueryResult(queryResult);
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * Maps each row through retrieveHeader in query order and copies the list into an array, which
     * has length zero for an empty result. The caller keeps ownership of the result set and closes
     * it.
     */
    private PackageHeader[] processHeaderListQueryResult(ResultSet queryResult) throws SQLException,
        SeriousStorageException {
        ArrayList<PackageHeader> resultList = new ArrayList<>();
        while (queryResult.next()) {
            PackageHeader header = new PackageHeader(queryResult.getLong("IPIDENT"));
            retrieveHeader(queryResult, header);
            resultList.add(header);
        }

        int resultCount = resultList.size();
        PackageHeader result[] = new PackageHeader[resultCount];

        for (int i = 0; i < resultCount; i++) {
            result[i] = resultList.get(i);
        }

        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageHeaders(long)
     */
    @Override
    public PackageHeader[] getPackageHeaders(long groupId) throws SeriousStorageException {
        // Selects the headers whose IPACTIVATEGROUP equals groupId, in database order. The result
        // is null only after a handled SQLException.
        PackageHeader result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageHeaderQuery() + "  where IPACTIVATEGROUP = ? ");
            try {
                prepared.setLong(1, groupId);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    result = processHeaderListQueryResult(queryResult);
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * Builds the placeholder list for an SQL in clause: one "?" per element, separated by commas,
     * so length 3 gives "?, ?, ?". An empty array gives an empty string; getPackageHeaders checks
     * both array lengths before calling.
     */
    protected String arrayToPreparedString(long[] array) {
        if (array.length < 1) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("?");
        for (int i = 1; i < array.length; i++) {
            buffer.append(", ?");
        }

        return buffer.toString();
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageHeaders(long, long[], long[])
     */
    @Override
    public PackageHeader[] getPackageHeaders(long version, long[] folders, long[] packageIds)
        throws SeriousStorageException {
        PackageHeader result[] = new PackageHeader[0];
        // Null or empty folders return the empty array without a query. packageIds must not be
        // null, since its length is read; an empty packageIds drops the not in clause.
        if ((folders == null) || (folders.length < 1)) {
            return result;
        }

        try {
            // Selects packages in any listed folder with a version from 0 up to version - 1,
            // newest version first, leaving out the given package ids.
            StringBuffer statement =
                new StringBuffer(retrievePackageHeaderQuery()
                    + "  where IPVERSION < ? and IPVERSION > -1   and IPFOLDER in ( "
                    + arrayToPreparedString(folders) + ")");

            if (packageIds.length > 0) {
                statement.append("  and IPIDENT not in ( " + arrayToPreparedString(packageIds) + ")");
            }
            statement.append(" order by IPVERSION desc");
            PreparedStatement prepared = getJDBConnection().prepareStatement(statement.toString());
            try {
                // Parameter positions follow placeholder order: 1 is version, then the folders
                // from 2, then the package ids. Example: folders {10, 20} and packageIds {5} bind
                // 1 = version, 2 = 10, 3 = 20, 4 = 5.
                prepared.setLong(1, version);
                for (int i = 0; i < folders.length; i++) {
                    prepared.setLong(2 + i, folders[i]);
                }

                for (int i = 0; i < packageIds.length; i++) {
                    prepared.setLong(2 + folders.length + i, packageIds[i]);
                }

                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<PackageHeader> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        PackageHeader header = new PackageHeader(queryResult.getLong("IPIDENT"));
                        retrieveHeader(queryResult, header);
                        resultList.add(header);
                    }

                    int resultCount = resultList.size();
                    result = new PackageHeader[resultCount];

                    for (int i = 0; i < resultCount; i++) {
                        result[i] = resultList.get(i);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageGroups()
     */
    @Override
    public PackageGroup[] getPackageGroups() throws SeriousStorageException {
        // Every group, ordered by name and then version. An empty table gives an empty array; null
        // is returned only after a handled SQLException.
        PackageGroup result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection()
                    .prepareStatement(retrievePackageGroupQuery() + "  order by PGNAME, PGVERSION ");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<PackageGroup> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        PackageGroup group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        resultList.add(group);
                    }
                    int resultCount = resultList.size();
                    result = new PackageGroup[resultCount];

                    for (int i = 0; i < resultCount; i++) {
                        result[i] = resultList.get(i);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getChildrenPackageGroups(long)
     */
    @Override
    public PackageGroup[] getChildrenPackageGroups(long groupId) throws SeriousStorageException {
        // Groups that depend on groupId. The condition PGIDENT < PGDEPENDS or PGIDENT > PGDEPENDS
        // leaves out a group that lists itself, so a group is never returned as its own child.
        PackageGroup result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + " where PGDEPENDS = ? "
                        + " and (PGIDENT < PGDEPENDS " + " or PGIDENT > PGDEPENDS) "
                        + " order by PGNAME, PGVERSION ");
            try {
                prepared.setLong(1, groupId);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<PackageGroup> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        PackageGroup group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        resultList.add(group);
                    }
                    int resultCount = resultList.size();
                    result = new PackageGroup[resultCount];

                    for (int i = 0; i < resultCount; i++) {
                        result[i] = resultList.get(i);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageGroupNames()
     */
    @Override
    public String[] getPackageGroupNames() throws SeriousStorageException {
        // Distinct group names in database order. Returns null, not an empty array, when the table
        // has no rows.
        String result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement("select distinct PGNAME  from "
                    + getDatabasePrefix() + "MXCSPACKAGEGROUPS ");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<String> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        resultList.add(queryResult.getString("PGNAME"));
                    }
                    int resultCount = resultList.size();
                    if (resultCount > 0) {
                        result = new String[resultCount];
                        for (int i = 0; i < resultList.size(); i++) {
                            result[i] = resultList.get(i);
                        }
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getPackageGroupsByName(java.lang.String)
     */
    @Override
    public PackageGroup[] getPackageGroupsByName(String name) throws SeriousStorageException {
        // Exact name match across all versions and states; no match gives an empty array.
        PackageGroup result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(retrievePackageGroupQuery() + "  where PGNAME = ? ");
            try {
                prepared.setString(1, name);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<PackageGroup> resultList = new ArrayList<PackageGroup>();
                    while (queryResult.next()) {
                        PackageGroup group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        resultList.add(group);
                    }
                    int resultCount = resultList.size();
                    result = new PackageGroup[resultCount];

                    for (int i = 0; i < resultCount; i++) {
                        result[i] = resultList.get(i);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getParentPackageGroup(java.lang.String, java.lang.String)
     */
    @Override
    public PackageGroup getParentPackageGroup(String name, String versionLabel) throws SeriousStorageException {
        // Only the first matching row is read. If several groups share name and label, which one
        // is returned depends on the database, since there is no order by.
        PackageGroup group = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + " where PGNAME = ? " + " and PGVERSIONLABEL = ? ");
            try {
                prepared.setString(1, name);
                prepared.setString(2, versionLabel);
                ResultSet queryResult = prepared.executeQuery();
                try {
                    if (queryResult.next()) {
                        group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return group;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#existsDependingPackageGroup(long)
     */
    @Override
    public boolean existsDependingPackageGroup(long groupId) throws SeriousStorageException {
        // Returns true at the first row that depends on groupId and is not the group itself, so a
        // group that lists only itself gives false. The false after the handler reaches the caller
        // only if handleSeriousSQLException returns.
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + " where PGDEPENDS = ?");
            try {
                prepared.setLong(1, groupId);
                ResultSet result = prepared.executeQuery();
                try {
                    while (result.next()) {
                        if (result.getLong("PGIDENT") != groupId) {
                            return true;
                        }
                    }
                    return false;
                } finally {
                    result.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return false;
        }

    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#existNewerCompletePackageGroup(PackageGroup)
     */
    @Override
    public boolean existNewerCompletePackageGroup(PackageGroup group) throws SeriousStorageException {
        // Counts groups of type 1 with the same name and a higher PGVERSION than the given group;
        // group must not be null. Any count above zero gives true.
        boolean result = false;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select count(*) " + " from " + getDatabasePrefix() + "MXCSPACKAGEGROUPS "
                        + " where PGTYPE = 1" + " and PGNAME = ? " + " and PGVERSION > ? ");
            try {
                prepared.setString(1, group.getName());
                prepared.setLong(2, group.getVersion());
                ResultSet queryResult = prepared.executeQuery();
                try {
                    if (queryResult.next()) {
                        int count = queryResult.getInt(1);
                        if (count > 0) {
                            result = true;
                        }
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getScheduledPackageGroupIds()
     */
    @Override
    public long[] getScheduledPackageGroupIds() throws SeriousStorageException {
        // Ids of groups with PGVERSION -1 or lower. Unlike getPackageGroupIDs, no match gives an
        // empty array; null remains only after a handled SQLException.
        long[] result = null;

        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select distinct PGIDENT  " + " from " + getDatabasePrefix() + "MXCSPACKAGEGROUPS  "
                        + " where PGVERSION <= -1");
            try {
                ResultSet resultSet = null;
                resultSet = prepared.executeQuery();
                ArrayList<Long> list = new ArrayList<>();

                try {
                    while (resultSet.next()) {
                        list.add(resultSet.getLong("PGIDENT"));
                    }
                } finally {
                    resultSet.close();
                }
                int size = list.size();
                result = new long[size];
                for (int i = 0; i < size; i++) {
                    result[i] = list.get(i).intValue();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#generatePackageNumber()
     */
    @Override
    public long generatePackageNumber() throws SeriousStorageException {
        // Hands out the next package number by reading, incrementing and writing the
        // PICURRENTVERSION counter. It connects itself and always disconnects. Example: a stored
        // 41 returns 42 and writes 42 back.
        long versionNumber = 0L;
        boolean commit = false;
        connect();
        try {
            // SERIALIZED is requested for the read-then-write of the counter, so two clients cannot
            // both read the same value and hand out the same number; one of them fails instead.
            startTransaction(TransactionIsolationLevel.SERIALIZED);
            try {
                PreparedStatement prepared =
                    getJDBConnection().prepareStatement(
                        "select PICURRENTVERSION from " + getDatabasePrefix() + "MXCSPACKAGEINFO");
                try {
                    ResultSet result = prepared.executeQuery();
                    try {
                        // With no counter row, the number continues from the generated group
                        // labels. Example: labels "9999.0.0.7" and "9999.0.0.12" give 12, so 13 is
                        // inserted and returned.
                        if (!result.next()) {
                            // package version record not yet existing, so insert it
                            versionNumber = getHighestBasePackageVersionNumber();
                            versionNumber += 1L; // return first generated package number

                            insertPackageVersionNumber(versionNumber);
                        } else {
                            versionNumber = result.getLong("PICURRENTVERSION");
                            versionNumber += 1L; // return next generated package number

                            updatePackageVersionNumber(versionNumber);
                        }
                    } finally {
                        result.close();
                    }
                } finally {
                    prepared.close();
                }
                // commit becomes true only after the read and the write both succeeded; on
                // SQLException closeTransaction receives false. If the handler returns, the method
                // falls through with the value computed so far, which is 0 when the select itself
                // failed.
                commit = true;
                return versionNumber;
            } catch (SQLException except) {
                handleSeriousSQLException(except);
            } finally {
                closeTransaction(commit);
            }
        } finally {
            disconnect();
        }

        return versionNumber;
    }

    /**
     * Overwrites the counter; there is no where clause, so every row of MXCSPACKAGEINFO is set to
     * versionNumber.
     */
    private void updatePackageVersionNumber(long versionNumber) throws SeriousStorageException, SQLException {
        PreparedStatement update =
            getJDBConnection().prepareStatement(
                "update " + getDatabasePrefix() + "MXCSPACKAGEINFO set PICURRENTVERSION = ?");
        try {
            update.setLong(1, versionNumber);
            update.execute();
        } finally {
            update.close();
        }
    }

    /**
     * Creates the counter row on first use. It is called only when the select found no row, inside
     * the same serialized transaction.
     */
    private void insertPackageVersionNumber(long versionNumber) throws SeriousStorageException, SQLException {
        PreparedStatement update =
            getJDBConnection().prepareStatement(
                "insert into " + getDatabasePrefix() + "MXCSPACKAGEINFO (PICURRENTVERSION) values (?)");
        try {
            update.setLong(1, versionNumber);
            update.execute();
        } finally {
            update.close();
        }
    }

    // highest number found in the version labels of generated package groups
    private long getHighestBasePackageVersionNumber() throws SeriousStorageException {
        // Scans every group label: labels with the prefix contribute the number after it, and all
        // others are skipped. Returns 0 when none match. A suffix that is not a decimal int makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        long verMax = 0L;

        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select PGVERSIONLABEL  from " + getDatabasePrefix() + "MXCSPACKAGEGROUPS");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    while (queryResult.next()) {
                        String ver = queryResult.getString(1);
                        if (ver.startsWith(GENERATED_PACKAGES_VERSION_PREFIX)) {
                            verMax = Math.max(verMax,
                                Integer.parseInt(ver.substring(GENERATED_PACKAGES_VERSION_PREFIX.length())));
                        }
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return verMax;
    }

    /**
     * @see de.dorrevia.mtext.docstore.storage.PackageDatabase#getRunningPackages()
     */
    @Override
    public PackageGroup[] getRunningPackages() throws SeriousStorageException {
        // Groups with PGVERSION exactly -2, ordered by name and then version. Because -2 is below
        // -1, these groups also appear in the results of the scheduled-group queries.
        PackageGroup result[] = null;
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    retrievePackageGroupQuery() + "  where PGVERSION = -2  order by PGNAME, PGVERSION ");
            try {
                ResultSet queryResult = prepared.executeQuery();
                try {
                    ArrayList<PackageGroup> resultList = new ArrayList<>();
                    while (queryResult.next()) {
                        PackageGroup group =
                            new PackageGroup(queryResult.getLong("PGIDENT"), queryResult.getString("PGNAME"),
                                queryResult.getString("PGVERSIONLABEL"), queryResult.getLong("PGVERSION"),
                                queryResult.getString("PGCREATORGUID"), queryResult.getString("PGCREATORNAME"),
                                queryResult.getTimestamp("PGCREATEDDATE"), queryResult.getString("PGSCHEDULERGUID"),
                                queryResult.getTimestamp("PGSCHEDULEDDATE"), queryResult.getTimestamp("PGACTIVATEDATE"),
                                queryResult.getString("PGDESCRIPTION"), queryResult.getString("PGDEPENDENCIES"),
                                PackageType.getPackageType(queryResult.getInt("PGTYPE")));
                        resultList.add(group);
                    }
                    int resultCount = resultList.size();
                    result = new PackageGroup[resultCount];

                    for (int i = 0; i < resultCount; i++) {
                        result[i] = resultList.get(i);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }
        return result;
    }

    /**
     * Counts groups whose PGVERSION equals state; for example, -2 counts the groups that
     * getRunningPackages lists. Returns 0 when the query gives no row, or after a handled
     * SQLException.
     */
    @Override
    public int getPackageGroupCount(long state) throws SeriousStorageException {
        try {
            PreparedStatement prepared =
                getJDBConnection().prepareStatement(
                    "select count(*) from " + getDatabasePrefix()
                        + " MXCSPACKAGEGROUPS where PGVERSION = ?");
            try {
                prepared.setLong(1, state);

                ResultSet queryResult = prepared.executeQuery();
                try {
                    if (queryResult.next()) {
                        return queryResult.getInt(1);
                    }
                } finally {
                    queryResult.close();
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException e) {
            handleSeriousSQLException(e);
        }
        return 0;
    }
}

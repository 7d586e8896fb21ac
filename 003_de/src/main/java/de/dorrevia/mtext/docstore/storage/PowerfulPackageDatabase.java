/*
 * Implements JDBC writing of installation folders, packages and package groups on top of
 * LitePackageDatabase. ID generation, reservation counts and the storage of package content are
 * left to database-specific subclasses. Most writes build a prepared statement from the database
 * prefix and a fixed table name, bind values, check the affected row count and close the statement
 * in a finally block, and the public methods hand any SQLException to handleSQLExceptionCarefully.
 * Package IDs come from a block reserved in the database and are handed out one by one through the
 * shared firstFreeId and lastReservedId fields. Creating a package goes from the folder path,
 * through folder lookup or creation, to a header row and then its content, which gets one possible
 * retry.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * Package database that stores folders, packages and package groups via JDBC.
 */

@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public abstract class PowerfulPackageDatabase extends LitePackageDatabase implements PackageDatabase {
    // Next ID to hand out from the current reserved block; getNewPackageId advances it after each
    // call.
    protected long firstFreeId = 0;    // The ID of the first package that is available.
    // Starts one below firstFreeId, so firstFreeId > lastReservedId holds at construction and the
    // first getNewPackageId call reserves a block before it hands out any ID.
    protected long lastReservedId = firstFreeId - 1;    // The last reserved ID.

    // Passes the data source and logger to LitePackageDatabase; the ID counters start with an
    // empty block.
    protected PowerfulPackageDatabase(DataSource dataSource, ILogger log) {
        super(dataSource, log);
    }

    // Same as the DataSource variant but over an existing DatabaseConnection; ID reservation
    // behaves the same way.
    protected PowerfulPackageDatabase(DatabaseConnection connection, ILogger log) {
        super(connection, log);
    }

    /**
     * Generates and returns a new unique package ID.
     *
     * @return A new unique ID for a package.
     * @throws SeriousStorageException when something went seriously wrong in the database.
     */
    protected long getNewPackageId() throws SeriousStorageException {
        // A used-up or never-filled block triggers a new reservation. Example:
        // reserveNewPackageIds returns 500 and getNumberOfReservedIds returns 20, so
        // lastReservedId becomes 519. IDs 500 to 519 are handed out on twenty calls, and the
        // twenty-first call finds 520 > 519 and reserves again.
        if (firstFreeId > lastReservedId) {
            firstFreeId = reserveNewPackageIds();
            // The block size is asked for only after reserving; the minus one makes lastReservedId
            // inclusive, so 500 plus 20 gives 519 as the last usable ID.
            lastReservedId = firstFreeId + getNumberOfReservedIds() - 1;
        }

        // The current value is returned and the counter moves on, so within this instance no ID
        // from the block is handed out twice.
        long newId = firstFreeId;
        firstFreeId++;

        return newId;
    }

    /**
     * Generates a new folder id that is unique within the database.
     *
     * @return A new folder-ID.
     * @throws SeriousStorageException When something went seriously wrong in the database.
     */
    public abstract long generateNewFolderId() throws SeriousStorageException;

    /**
     * Returns the number of reserved IDs.
     *
     * @return The number of reserved IDs.
     * @throws SeriousStorageException When something went seriously wrong in the database.
     */
    public abstract long getNumberOfReservedIds() throws SeriousStorageException;

    /**
     * Reserves a bunch of new package IDs for use.
     *
     * @return The next free package ID.
     * @throws SeriousStorageException When something went wrong in the database.
     */
    public abstract long reserveNewPackageIds() throws SeriousStorageException;

    /**
     * Generates a new active package version number. Version numbers of active packages
     * are generated at package activations.
     *
     * @return A new active package version number.
     * @throws SeriousStorageException When something went seriously wrong in the database.
     */
    public abstract long generateNewActivePackageVersionNr() throws SeriousStorageException;

    /**
     * Generates a new package group ID.
     *
     * @return A new package group ID.
     * @throws SeriousStorageException In case of an database error.
     */
    public abstract long getNextPackageGroupId() throws SeriousStorageException;

    //
    // FOLDERS
    //

    /**
     * Stores a folder in this database.
     *
     * @param folder The folder to be stored.
     * @throws SQLException             When something went wrong in the database.
     * @throws SeriousStorageException  When something went seriously wrong in the database.
     */
    protected void storeFolder(PackageFolderInfo folder) throws SQLException, SeriousStorageException {
        // Open database statement and store folder.

        PreparedStatement prepared = getJDBConnection().prepareStatement(
                "insert into " + getDatabasePrefix() + "MXCSINSTFOLDERS " +
                "  (INSFIDENT, " +
                "   INSFPARENT, " +
                "   INSFNAME, " +
                "   INSFSYSATTR, " +
                "   INSFACTIVEVERSION) " +
                "  values (?, ?, ?, ?, ?) "
        );

        try {
            // Parameter positions follow the column list above: identifier, parent, name, system
            // attributes, then folder version.
            prepared.setLong(1, folder.getFolderId());
            prepared.setLong(2, folder.getParentId());
            prepared.setString(3, folder.getName());
            prepared.setInt(4, folder.getSysAttr());
            prepared.setLong(5, folder.getFolderVersion());

            int result = prepared.executeUpdate();
            // The insert must affect exactly one row. Any other count becomes a
            // SqlExecutionException that carries the count and the folder ID.
            if (result != 1) {
                throw new SqlExecutionException("Folder insertion failed (" +
                        result + " records updated, folder ID = " + folder.getFolderId() + ").");
            }
        } finally {
            // Closed in finally, so the statement is released whether the insert succeeds, reports
            // a bad count or throws.
            prepared.close();
        }
    }

    // Creates one folder under parentId with a freshly generated ID and stores it at once. No
    // lookup for an existing sibling of the same name is done here; the path-based createPackage
    // looks a name up before it calls this. Returns the stored PackageFolderInfo.
    public PackageFolderInfo createFolder(long parentId, String name, int sysAttributes)
            throws NotAllowedException, SeriousStorageException {
        try {
            // The ID is generated first because PackageFolderInfo takes it in its constructor.
            long folderId = generateNewFolderId();
            PackageFolderInfo folder = new PackageFolderInfo(parentId, folderId, -1L);
            folder.setName(name);
            folder.setSysAttr(sysAttributes);

            storeFolder(folder);

            return folder;
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
            // Reached only when handleSQLExceptionCarefully returns instead of throwing; the
            // caller then gets null instead of a folder.
            return null;
        }
    }

    // Builds a header with a new package ID from the reserved block, stamps the current calendar
    // time as creation date and writes header and content through writePackage. The creator is set
    // only for a non-null user. The returned header carries the assigned package ID for later
    // updates or deletion.
    public PackageHeader createPackage(long folderId, DocumentUser user, long versionNr, Date activationDate,
                                       long groupId, PackageType type, PackageContent content) throws SeriousStorageException,
            NotAllowedException {

        // getNewPackageId may reserve a new block in the database, so this can fail with
        // SeriousStorageException before anything is written.
        PackageHeader header = new PackageHeader(getNewPackageId());
        header.setVersionNumber(versionNr);
        header.setFolderId(folderId);
        // The creation date comes from CalendarInstance, while the activation date comes from the
        // caller.
        header.setCreationDate(CalendarInstance.getCalendar().getTime());
        if (user != null) {
            header.setCreatedBy(user);
        }
        header.setPackageType(type);
        header.setVersionNumber(versionNr);
        header.setActivationDate(activationDate);
        header.setActivationGroup(groupId);

        writePackage(header, content);

        return header;
    }

    // Resolves a folder path to a folder ID, creating missing folders from the top down with
    // system attributes 0, then delegates to the ID-based createPackage. Example: for path
    // elements a, b, c where only a exists, a is found under -1, b is created under a's ID and c
    // under b's ID, and the package goes into c.
    public PackageHeader createPackage(FolderName folder, DocumentUser user, long versionNr, Date activationDate,
                                       long groupId, PackageType type, PackageContent content) throws SeriousStorageException,
            NotAllowedException {
        String[] folders = folder.getPathElements();
        // -1 is the parent ID for top-level folders. With no path elements the loop never runs,
        // and the package is created with folder ID -1.
        long parentId = -1;
        long fldrId = -1;

        for (int i = 0; i < folders.length; i++) {
            try {
                // A missing folder arrives as FolderNotFoundException, and this method handles it
                // by creating that folder instead of passing the exception on.
                fldrId = getFolderId(parentId, folders[i]);
            } catch (FolderNotFoundException e) {
                PackageFolderInfo info = createFolder(parentId, folders[i], 0);
                fldrId = info.getFolderId();
            }

            // The found or created folder becomes the parent for the next path element.
            parentId = fldrId;
        }

        return createPackage(fldrId, user, versionNr, activationDate,
                groupId, type, content);
    }

    // Builds a PackageGroup from the given values and inserts it through writePackageGroup, using
    // the group ID the caller supplies. The user must not be null because its GUID is read without
    // a check.
    public PackageGroup createPackageGroup(String name, long groupId, String versionLabel, long versionNr,
                                           String creatorGUID, String creatorName, Date creationDate,
                                           DocumentUser user, Date activationDate, String groupDescription,
                                           String dependsOn, PackageType type) throws SeriousStorageException,
            NotAllowedException {
        // The scheduled date is the current time, while the creation and activation dates come
        // from the caller.
        Date scheduledDate = CalendarInstance.getCalendar().getTime();

        // The group's package type is stored with it, and updatePackageGroup later copies it onto
        // the group's packages.
        PackageGroup group = new PackageGroup(groupId, name, versionLabel, versionNr, creatorGUID, creatorName,
                creationDate, user.getGuid(), scheduledDate,
                activationDate, groupDescription, dependsOn, type);

        writePackageGroup(group);

        return group;
    }

    // Deletes a folder row by ID after first removing the rows in MXCSINSTPCGS that refer to it
    // through IPFOLDERIDENT. Subfolders and rows in MXCSINSTPCKGS are not touched by this method.
    // Throws FolderNotFoundException when no folder row was deleted.
    public void deleteFolder(long folderId) throws FolderNotFoundException, NotAllowedException,
            SeriousStorageException {
        try {
            // Remove relations.
            PreparedStatement preparedUpd1 = getJDBConnection().prepareStatement(
                    "delete from " + getDatabasePrefix() + "MXCSINSTPCGS " +
                            "  where IPFOLDERIDENT = ? "
            );

            // Delete folder.
            PreparedStatement preparedUpd2;
            // If preparing the second statement fails, the first one is already open, so it is
            // closed here before the exception goes on to the outer handler.
            try {
                preparedUpd2 = getJDBConnection().prepareStatement(
                        "delete from " + getDatabasePrefix() + "MXCSINSTFOLDERS " +
                                "  where INSFIDENT = ? "
                );
            } catch (SQLException e) {
                preparedUpd1.close();
                throw e;
            }

            try {
                preparedUpd1.setLong(1, folderId);
                // The count of this delete is not checked; removing zero relation rows is
                // acceptable.
                preparedUpd1.executeUpdate();

                preparedUpd2.setLong(1, folderId);
                int result = preparedUpd2.executeUpdate();
                // Only the count of the folder delete decides whether the folder existed.
                if (result <= 0) {
                    throw new FolderNotFoundException(
                            "Folder with ID " + folderId + " was not found. (Delete folder)",
                            (FolderName) null
                    );
                }
            } finally {
                // Both statements are closed together, which works because both were prepared
                // successfully before this try block was entered.
                preparedUpd1.close();
                preparedUpd2.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }


    //
    // DELETE OPERATIONS
    //

    /**
     * Deletes the folder, the packages and the package group of a project.
     *
     * @param projectName Name of the project.
     * @throws GroupNotFoundException   The project was not found.
     * @throws PackageNotFoundException A package was not found.
     * @throws FolderNotFoundException  The main project folder was not found.
     * @throws NotAllowedException      Deleting packages is not allowed on this database.
     * @throws SeriousStorageException  A problem occurred in the database.
     */
    public void deleteProject(FolderName projectName) throws GroupNotFoundException, PackageNotFoundException,
            FolderNotFoundException, NotAllowedException, SeriousStorageException {
        // The project name is matched against INSFNAME of folders and PGNAME of package groups,
        // with no check on the parent folder.
        String projectRawName = projectName.getProjectName();

        try {
            // Get folder of the project.

            PreparedStatement preparedSel1 = getJDBConnection().prepareStatement(
                    "select INSFIDENT from " + getDatabasePrefix() + "MXCSINSTFOLDERS " +
                            "where INSFNAME = ? "
            );

            try {
                preparedSel1.setString(1, projectRawName);

                ResultSet result1 = preparedSel1.executeQuery();

                try {
                    // Only the first matching folder row is used; other folders with the same name
                    // stay in place.
                    if (result1.next()) {
                        long insfIdent = result1.getLong("INSFIDENT");

                        // Delete packages in the folder.

                        PreparedStatement preparedUpd1 = getJDBConnection().prepareStatement(
                                "delete from " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                                        " where IPFOLDER = ? "
                        );

                        try {
                            preparedUpd1.setLong(1, insfIdent);
                            // An empty folder is not an error; a zero count is only logged at
                            // level 5.
                            int result = preparedUpd1.executeUpdate();
                            if (result <= 0) {
                                log(5, "PowerfulPackageDatabase.deleteProject: No package was deleted from folder '" + projectRawName + "'");
                            }
                        } finally {
                            preparedUpd1.close();
                        }

                        // Delete the project folder.

                        PreparedStatement preparedUpd2 = getJDBConnection().prepareStatement(
                                "delete from " + getDatabasePrefix() + "MXCSINSTFOLDERS " +
                                        "where INSFIDENT = ? "
                        );

                        try {
                            preparedUpd2.setLong(1, insfIdent);
                            int result = preparedUpd2.executeUpdate();
                            if (result <= 0) {
                                log(5, "PowerfulPackageDatabase.deleteProject: No installation folder with ID " + insfIdent + " found.");
                            }
                        } finally {
                            preparedUpd2.close();
                        }
                    } else {
                        // A missing folder does not stop the method: the package group delete
                        // below still runs.
                        log(5, "PowerfulPackageDatabase.deleteProject: No installation folder '" + projectRawName + "' found.");
                    }
                } finally {
                    result1.close();
                }
            } finally {
                preparedSel1.close();
            }

            // Delete reference to the project = package group.

            PreparedStatement preparedUpd3 = getJDBConnection().prepareStatement(
                    "delete from " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "where PGNAME = ? "
            );

            // Runs after the folder statements are closed, whether or not a folder was found. The
            // group is matched by name, not by ID, so every group with that name is deleted.
            try {
                preparedUpd3.setString(1, projectRawName);
                int result = preparedUpd3.executeUpdate();
                if (result <= 0) {
                    log(5, "Package group '" + projectRawName + "' was not found.");
                }
            } finally {
                preparedUpd3.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }


    //
    // WRITE OPERATIONS
    //

    /**
     * Stores a package in this database. The package is completely stored
     * within the database.
     *
     * @param header  Header of the package.
     * @param content Content of the package.
     * @throws NotAllowedException     Storing packages is not allowed.
     * @throws SeriousStorageException A problem occurred in the database.
     */
    public void writePackage(PackageHeader header, PackageContent content)
            throws NotAllowedException, SeriousStorageException {
        try {
            // Save the header of the package.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "insert into " + getDatabasePrefix() + "MXCSINSTPCKGS  " +
                            " (IPIDENT, " +
                            "   IPFOLDER, " +
                            "   IPVERSION, " +
                            "   IPTYPE, " +
                            "   IPCREATORGUID,  " +
                            "   IPCREATEDDATE,  " +
                            "   IPACTIVATEDATE, " +
                            "   IPACTIVATEGROUP) " +
                            "  values (?, ?, ?, ?, ?, ?, ?, ?) "
            );

            try {
                // Parameter positions follow the column list. The package type is stored as its
                // integer type value and the creator as the user's GUID, so the header needs a
                // creator set.
                prepared.setLong(1, header.getPackageId());
                prepared.setLong(2, header.getFolderId());
                prepared.setLong(3, header.getVersionNumber());
                prepared.setInt(4, header.getPackageType().getTypeValue());
                prepared.setString(5, header.getCreatedBy().getGuid());
                // Dates go through setDateParameter, the same helper that this class uses for
                // every date column.
                setDateParameter(prepared, 6, header.getCreationDate());
                setDateParameter(prepared, 7, header.getActivationDate());
                prepared.setLong(8, header.getActivationGroup());

                int result = prepared.executeUpdate();
                // Exactly one inserted row is required before storeContent runs. The header row is
                // written first so the content is stored under a package ID that already exists.
                // If storing the content then fails, the header row has already been inserted.
                if (result != 1) {
                    throw new SqlExecutionException("Package insertion failed (" +
                            result + " records updated, package ID = " + header.getPackageId() + ").");
                }
            } finally {
                prepared.close();
            }

            // Save the content of the package.
            storeContent(header.getPackageId(), content);
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        } catch (ZipException except) {
            // ZipException is caught before IOException because it is a subclass; in the reverse
            // order this branch would be unreachable and would not compile. Compression failures
            // are wrapped without logging.
            throw new SqlExecutionException("Package compression failed.", except);
        } catch (IOException except) {
            // Other I/O failures are logged at level 2 with the exception and then wrapped,
            // keeping the original as the cause.
            log(2, "Package writing failed", except);
            throw new SqlExecutionException("Package writting failed, " + except.toString(), except);
        }
    }

    // Inserts one row into MXCSPACKAGEGROUPS from the group's fields and requires exactly one
    // affected row.
    public void writePackageGroup(PackageGroup group)
            throws NotAllowedException, SeriousStorageException {
        try {
            PreparedStatement prepared;

            prepared = getJDBConnection().prepareStatement(
                    "insert into " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "  (PGIDENT, " +
                            "   PGNAME, " +
                            "   PGVERSIONLABEL, " +
                            "   PGVERSION, " +
                            "   PGCREATORGUID,  " +
                            "   PGCREATORNAME,  " +
                            "   PGCREATEDDATE,  " +
                            "   PGSCHEDULERGUID, " +
                            "   PGSCHEDULEDDATE," +
                            "   PGACTIVATEDATE, " +
                            "   PGDESCRIPTION, " +
                            "   PGDEPENDS, " +
                            "   PGDEPENDENCIES, " +
                            "   PGTYPE) " +
                            "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
            );

            try {
                prepared.setLong(1, group.getGroupId());
                prepared.setString(2, group.getName());
                prepared.setString(3, group.getVersionLabel());
                prepared.setLong(4, group.getVersion());
                prepared.setString(5, group.getCreatorGUID());
                prepared.setString(6, group.getCreatorName());
                setDateParameter(prepared, 7, group.getCreatedDate());
                prepared.setString(8, group.getSchedulerGUID());
                setDateParameter(prepared, 9, group.getScheduledDate());
                setDateParameter(prepared, 10, group.getActivateDate());
                prepared.setString(11, group.getDescription());
                // PGDEPENDS is always written as 0, while the group's dependency string goes into
                // PGDEPENDENCIES; updatePackageGroup uses the same mapping.
                prepared.setLong(12, 0);
                prepared.setString(13, group.getDepends());
                // The package type is stored by its integer type value, the same encoding used for
                // IPTYPE of packages.
                prepared.setInt(14, group.getPackageType().getTypeValue());

                int result = prepared.executeUpdate();
                if (result != 1) {
                    throw new SqlExecutionException("Package insertion failed (" +
                            result + " records updated, group ID = " + group.getGroupId() + ").");
                }
            } finally {
                prepared.close();
            }

        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    /**
     * Updates the activation date of a given package group.
     *
     * @param group The group to be updated.
     * @throws SeriousStorageException A database error occurred.
     * @throws NotAllowedException     This database cannot be updated.
     */
    public void updatePackageGroupActivationDate(PackageGroup group)
            throws SeriousStorageException, NotAllowedException {
        try {
            PreparedStatement prepared;

            prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "  set PGACTIVATEDATE = ? " +
                            "  where PGIDENT = ?"
            );

            try {
                // The group row is updated first; a zero count means no group with this ID exists.
                setDateParameter(prepared, 1, group.getActivateDate());
                prepared.setLong(2, group.getGroupId());

                int result = prepared.executeUpdate();
                if (result == 0) {
                    throw new SqlExecutionException("Package group activation date updating failed (" +
                            result + " records updated, group ID = " + group.getGroupId() + ").");
                }
            } finally {
                prepared.close();
            }

            // The same date is copied to every package whose IPACTIVATEGROUP is this group, so the
            // packages and the group share one activation date.
            prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            "  set IPACTIVATEDATE = ? " +
                            "  where IPACTIVATEGROUP = ?"
            );

            try {
                setDateParameter(prepared, 1, group.getActivateDate());
                prepared.setLong(2, group.getGroupId());

                int result = prepared.executeUpdate();
                // A group without packages makes this update affect zero rows and ends in
                // SqlExecutionException, after the group row has already been updated.
                if (result == 0) {
                    throw new SqlExecutionException("Package group activation date updating failed (" +
                            result + " records updated, group ID = " + group.getGroupId() + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    /**
     * Updates the definition of one given package in this database.
     *
     * @param header Header of the package.
     * @throws SeriousStorageException A problem occurred in the database.
     * @throws NotAllowedException     Storing packages is not allowed.
     */
    public void updatePackage(PackageHeader header)
            throws SeriousStorageException, NotAllowedException {
        try {
            // Save the header of the package.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            "  set IPFOLDER = ?, " +
                            "   IPVERSION = ?, " +
                            "   IPTYPE = ?, " +
                            "   IPCREATORGUID = ?,  " +
                            "   IPCREATEDDATE = ?,  " +
                            "   IPACTIVATEDATE = ?, " +
                            "   IPACTIVATEGROUP = ? " +
                            "  where IPIDENT = ?"
            );

            // Every column except IPIDENT is overwritten from the header, so any header field left
            // unset is written as it stands.
            try {
                prepared.setLong(1, header.getFolderId());
                prepared.setLong(2, header.getVersionNumber());
                prepared.setInt(3, header.getPackageType().getTypeValue());
                prepared.setString(4, header.getCreatedBy().getGuid());
                setDateParameter(prepared, 5, header.getCreationDate());
                setDateParameter(prepared, 6, header.getActivationDate());
                prepared.setLong(7, header.getActivationGroup());
                // The package ID is the last parameter because it belongs to the where clause.
                prepared.setLong(8, header.getPackageId());

                int result = prepared.executeUpdate();
                // Exactly one row must match; an unknown package ID yields SqlExecutionException,
                // not PackageNotFoundException.
                if (result != 1) {
                    throw new SqlExecutionException("Package update failed (" +
                            result + " records updated, package ID = " + header.getPackageId() + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    /**
     * Updates the definition of one given package group in this database.
     *
     * @param group Group to be updated.
     * @throws SeriousStorageException A problem occurred in the database.
     * @throws NotAllowedException     Storing packages is not allowed.
     */
    public void updatePackageGroup(PackageGroup group)
            throws SeriousStorageException, NotAllowedException {
        try {
            PreparedStatement prepared;

            prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            " set PGNAME = ?, " +
                            "   PGVERSIONLABEL = ?, " +
                            "   PGVERSION = ?, " +
                            "   PGCREATORGUID = ?,  " +
                            "   PGCREATORNAME = ?, " +
                            "   PGCREATEDDATE = ?,  " +
                            "   PGSCHEDULERGUID = ?, " + // Scheduler can be modified ...
                            "   PGSCHEDULEDDATE = ?," + // ... and the scheduling date.
                            "   PGACTIVATEDATE = ?, " +
                            "   PGDESCRIPTION = ?, " +
                            "   PGDEPENDS = ?, " +
                            "   PGTYPE = ?, " +
                            "\t PGDEPENDENCIES = ? " +
                            " where PGIDENT = ?"
            );

            try {
                prepared.setString(1, group.getName());
                prepared.setString(2, group.getVersionLabel());
                prepared.setLong(3, group.getVersion());
                prepared.setString(4, group.getCreatorGUID());
                prepared.setString(5, group.getCreatorName());
                setDateParameter(prepared, 6, group.getCreatedDate());
                prepared.setString(7, group.getSchedulerGUID());
                setDateParameter(prepared, 8, group.getScheduledDate());
                setDateParameter(prepared, 9, group.getActivateDate());
                prepared.setString(10, group.getDescription());
                // Parameters follow the order of the set clause, which differs from the insert:
                // here PGTYPE comes before PGDEPENDENCIES. PGDEPENDS is reset to 0 and the
                // dependency string goes into PGDEPENDENCIES.
                prepared.setLong(11, 0);
                prepared.setInt(12, group.getPackageType().getTypeValue());
                prepared.setString(13, group.getDepends());
                prepared.setLong(14, group.getGroupId());

                int result = prepared.executeUpdate();
                if (result != 1) {
                    throw new SqlExecutionException("Package group update failed (" +
                            result + " records updated, group ID = " + group.getGroupId() + ").");
                }
            } finally {
                prepared.close();
            }


            // Update contained packages.

            prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            "  set IPVERSION = ?, " +
                            "   IPCREATORGUID = ?,  " +
                            "   IPCREATEDDATE = ?,  " +
                            "   IPACTIVATEDATE = ?," +
                            "   IPTYPE = ? " +
                            "  where IPACTIVATEGROUP = ?"
            );

            // Version, creator, creation date, activation date and type of the group are copied
            // onto all its packages, so a group update replaces the matching values that
            // updatePackage wrote for single packages.
            try {
                prepared.setLong(1, group.getVersion());
                prepared.setString(2, group.getCreatorGUID());
                setDateParameter(prepared, 3, group.getCreatedDate());
                setDateParameter(prepared, 4, group.getActivateDate());
                // The type value is bound with setLong here, while the other statements use
                // setInt; the int widens to long.
                prepared.setLong(5, group.getPackageType().getTypeValue());
                prepared.setLong(6, group.getGroupId());

                int result = prepared.executeUpdate();
                // At least one package must belong to the group; an empty group fails here after
                // its own row has been updated.
                if (result < 1) {
                    throw new SqlExecutionException("Package update failed (" +
                            result + " records updated, group ID = " + group.getGroupId() + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    // Deletes the header row in MXCSINSTPCKGS by package ID; a zero count becomes
    // PackageNotFoundException.
    public void deletePackage(PackageHeader header) throws PackageNotFoundException, SeriousStorageException,
            NotAllowedException {
        try {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "delete from " + getDatabasePrefix() + "MXCSINSTPCKGS where IPIDENT = ?"
            );

            try {
                prepared.setLong(1, header.getPackageId());
                int result = prepared.executeUpdate();

                if (result <= 0) {
                    throw new PackageNotFoundException("Package with ID " +
                            header.getPackageId() + " was not found.");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    // Deletes the group row by ID only; packages whose IPACTIVATEGROUP refers to it remain. A zero
    // count becomes GroupNotFoundException.
    public void deletePackageGroup(PackageGroup group) throws GroupNotFoundException,
            SeriousStorageException, NotAllowedException {
        try {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "delete from " + getDatabasePrefix() + "MXCSPACKAGEGROUPS where PGIDENT = ?"
            );

            try {
                prepared.setLong(1, group.getGroupId());
                int result = prepared.executeUpdate();

                if (result <= 0) {
                    throw new GroupNotFoundException("PackageGroup with ID " +
                            group.getGroupId() + " was not found.");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    /**
     * Stores the data (as byte stream) of the given Package in the database.
     * This method uses the Exceptions of the layer down to disk.
     */
    protected void storeContent(long packageId, PackageContent content, int attemptNumber)
            throws IOException, ZipException, SQLException, SeriousStorageException {
        InputStream input;
        try {
            // Whatever stream is obtained here is passed on with Compression.ZIP as its
            // compression.
            input = content.getCompressedDataStream();
        } catch (Content.ContentCompressionException e) {
            // Unwind unchecked exception.
            throw e.unwind();
        }

        try {
            // attemptNumber is passed through so the subclass can tell the first attempt (0) from
            // a retry (1).
            storeContentDBSpecific(packageId, input, Compression.ZIP, attemptNumber);
        } finally {
            // The stream is closed whether storing succeeds or throws. A null stream is still
            // passed to the subclass and is simply not closed.
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Database dependent part of storeContent(long, PackageContent).
     */
    protected abstract void storeContentDBSpecific(long packageId, InputStream input, Compression compression,
                                                   int attemptNumber) throws IOException, ZipException,
            SQLException, SeriousStorageException;

    /**
     * Determines whether a SQLException shall lead to a retry of the failed statement.
     *
     * @param except The exception to be tested.
     * @return true if the statement shall be repeated, otherwise false.
     */
    protected abstract boolean shouldRetryStatement(SQLException except);

    /**
     * Stores the data (as byte stream) of the given Package in the database.
     * This method uses the Exceptions of the layer down to disk.
     * <p/>
     * A failed attempt is repeated once if shouldRetryStatement(SQLException) allows it.
     */
    protected void storeContent(long packageId, PackageContent content)
            throws IOException, ZipException, SQLException, SeriousStorageException {
        // Counts earlier failed attempts and is handed to each attempt as attemptNumber.
        int count = 0;

        boolean retry = true;
        // Example: the first attempt runs with count 0. If it throws and shouldRetryStatement
        // accepts the exception, count becomes 1 and a second attempt runs. A second failure is
        // rethrown because count < 1 no longer holds, so at most two attempts are made.
        while (retry) {
            retry = false;

            try {
                storeContent(packageId, content, count);
            } catch (SQLException except) {
                // Every SQLException is logged before the retry decision, including one that is
                // then retried.
                logSqlException(except);

                if (shouldRetryStatement(except) && count < 1) {
                    count++;
                    retry = true;
                } else {
                    // A non-retryable exception is rethrown unchanged. IOException and the other
                    // declared exceptions pass through without any retry.
                    throw except;
                }
            }
        }
    }

    /**
     * Activates a package group. The group and every package contained in it
     * get a new active version number. This method is called on activation
     * of all packages that are contained in a package group.
     *
     * @param group The package group to be activated.
     * @return The new active version number.
     * @throws SqlExecutionException The package group could not be activated.
     * @throws NotAllowedException   The action is not allowed on this database.
     * @throws SeriousStorageException        A problem occurred in the database.
     */
    public long activatePackageGroup(PackageGroup group) throws SqlExecutionException, SeriousStorageException,
            NotAllowedException {
        // -1 is returned when handleSQLExceptionCarefully returns normally after a failure that
        // happened before a version number was generated.
        long result = -1;
        long groupId = group.getGroupId();
        Date activateDate = group.getActivateDate();

        // The number is generated once, before any row changes, so the group and all its packages
        // receive the same value.
        try {
            // New, active version number for the group and all contained packages = result.

            result = generateNewActivePackageVersionNr();

            // Update the group itself.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "  set PGVERSION = ?, PGACTIVATEDATE = ? " +
                            "  where PGIDENT = ?"
            );

            try {
                prepared.setLong(1, result);
                setDateParameter(prepared, 2, activateDate);
                prepared.setLong(3, groupId);

                int count = prepared.executeUpdate();
                // No matching group row means no activation; in that case the packages are not
                // touched.
                if (count < 1) {
                    throw new SqlExecutionException("Package group activation failed (" +
                            count + " records updated, package group id = " + groupId + ").");
                }
            } finally {
                prepared.close();
            }

            // Update all packages that are contained in the group.

            prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            "  set IPVERSION = ?, IPACTIVATEDATE = ? " +
                            "  where IPACTIVATEGROUP = ?"
            );

            try {
                prepared.setLong(1, result);
                setDateParameter(prepared, 2, activateDate);
                prepared.setLong(3, groupId);

                int count = prepared.executeUpdate();
                // An empty group fails here, after the group row has already received the new
                // version and date.
                if (count < 1) {
                    throw new SqlExecutionException("Packages activation failed (" +
                            count + " records updated, package group id = " + groupId + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }

        return result;
    }

    // Writes a status value into IPVERSION of one package, the same column that
    // activatePackageGroup fills with the active version number. A zero count becomes
    // SqlExecutionException.
    public void setPackageStatus(long packageId, long status) throws SqlExecutionException, SeriousStorageException,
            NotAllowedException {
        try {
            // Update the package.
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            "  set IPVERSION = ? " +
                            "  where IPIDENT = ?"
            );

            try {
                prepared.setLong(1, status);
                prepared.setLong(2, packageId);

                int count = prepared.executeUpdate();
                if (count < 1) {
                    throw new SqlExecutionException("Package marking failed (ID:" + packageId + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    // Writes the status into IPVERSION of every package in a group, matched by IPACTIVATEGROUP.
    // The group row itself is left unchanged, and a group without packages fails with
    // SqlExecutionException.
    public void setPackagesStatus(long groupId, long status) throws SqlExecutionException, SeriousStorageException,
            NotAllowedException {
        try {
            // Update all packages that are contained in the group.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSINSTPCKGS " +
                            " set IPVERSION = ? " +
                            " where IPACTIVATEGROUP = ?"
            );

            try {
                prepared.setLong(1, status);
                prepared.setLong(2, groupId);

                int count = prepared.executeUpdate();
                if (count < 1) {
                    throw new SqlExecutionException("Package marking failed (group ID: " + groupId + ").");
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }
    }

    // Sets PGVERSION of the group without a condition and reports through the return value instead
    // of an exception: false when no group has this ID.
    public boolean setPackageGroupStatus(long groupId, long status)
            throws SqlExecutionException, SeriousStorageException, NotAllowedException {
        try {
            // Update the group itself.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "  set PGVERSION = ? " +
                            "  where PGIDENT = ?"
            );

            try {
                prepared.setLong(1, status);
                prepared.setLong(2, groupId);

                int count = prepared.executeUpdate();
                if (count < 1) {
                    return false;
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }

        return true;
    }

    // Compare-and-set variant: PGVERSION changes only while it still equals previousStatus, within
    // one statement. False means the group is missing or its status already differs, so of two
    // callers moving from the same previous status, only the first to run sees a changed row.
    public boolean setPackageGroupStatus(long groupId, long previousStatus, long status)
            throws SqlExecutionException, SeriousStorageException, NotAllowedException {
        try {
            // Update the group itself.

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSPACKAGEGROUPS " +
                            "  set PGVERSION = ? " +
                            "  where PGIDENT = ?" +
                            "  and PGVERSION = ? "
            );

            try {
                prepared.setLong(1, status);
                prepared.setLong(2, groupId);
                // previousStatus binds to the third placeholder, the extra condition in the where
                // clause.
                prepared.setLong(3, previousStatus);

                int count = prepared.executeUpdate();
                if (count < 1) {
                    return false;
                }
            } finally {
                prepared.close();
            }
        } catch (SQLException except) {
            handleSQLExceptionCarefully(except);
        }

        return true;
    }
}

/*
 * Implements the write side of a JDBC document store on top of LiteDocumentDatabase. It hands out
 * document, resource and log ids from blocks the subclass reserves, and it writes and deletes
 * headers, versions, compressed content, previews, properties, folders, print records, offline
 * logs, eraser rows and synchronization states. Most writes build a prepared statement, often
 * through mStatementFactory, run it, check the row count, and turn SQLExceptions into storage
 * exceptions through inherited handlers. Duplicate keys and deadlocks are retried in several
 * places: version numbers are bumped, wildcard document names are regenerated under a lock shared
 * by all instances, and printout sequences are recomputed after a random pause. The id counters
 * and the folder info cache are per-instance state used across many methods.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfo;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentLockingMode;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.EraserInfo;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PrintedDocumentContent;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.docstore.model.PropertyListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.calendar.CalendarInstance;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * Subclasses supply the database dialect: reserving id blocks, the blob, preview and offline print
 * inserts, recognising duplicate-key and retryable errors, and handling temporary tables. The rest
 * is shared JDBC code.
 */
@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public abstract class PowerfulDocumentDatabase extends LiteDocumentDatabase implements DocumentDatabase
{
    // Reserved eraser id value -1, available to subclasses.
    protected static final int ERASER_ID_UNKNOWN = -1;

    // Batch size for multi-row inserts. writeProperties flushes its pending list once it holds
    // more entries than this, and fillTemporaryTableMultiRow puts at most this many rows into one
    // insert statement.
    protected static final int MULTI_INSERT_CHUNK_LIMIT = 128;

    // Concatenated directly into the insert SQL of insertNewEraser as the literal initial ERSTATE
    // of a new eraser row.
    private static final String ERASER_STATE_WAITING = "0";


    // Next id to hand out from the current block; with lastReservedId it forms the inclusive range
    // still free for getNewUniqueResourceId.
    protected long firstFreeId = 0;

    // Starts one below firstFreeId, so the block is empty and the first id request reserves a
    // fresh block from the database.
    protected long lastReservedId = this.firstFreeId - 1;


    protected PowerfulDocumentDatabase(DataSource source, ILogger logger)
    {
        super(source, logger);
    }


    // Picks the id for a new document or resource in folderId. Both kinds draw from the same
    // counter. A missing folder surfaces as SeriousStorageException rather than
    // FolderNotFoundException.
    protected long getNewDocumentId(long folderId) throws SeriousStorageException
    {
        boolean isDocument;
        try
        {
            isDocument = isDocumentFolder(folderId);
        }
        catch (FolderNotFoundException fnfe)
        {
            throw new SeriousStorageException(fnfe);
        }
        long newId = getNewUniqueResourceId();

        if (!isDocument)
        {
            // Maps counter value n to -n - 10, so 5 becomes -15 and 0 becomes -10. While the
            // counter stays non-negative, these ids are at most -10 and cannot collide with
            // document ids.
            newId = -newId - 10;    // Resources outside document folders get negative IDs.
        }

        return newId;
    }


    // Hands out ids one by one from the reserved block and reserves a new block when it runs out.
    // Example: if reserveNewDocumentIds returns 1000 and getNumberOfReservedIds returns 50, the
    // range becomes 1000..1049. The next 50 calls return those ids, and the 51st reserves again.
    // Folder versions, log ids, offline info ids and print ids come from here too.
    private long getNewUniqueResourceId() throws SeriousStorageException
    {
        if (this.firstFreeId > this.lastReservedId)
        {
            this.firstFreeId = reserveNewDocumentIds();
            this.lastReservedId = this.firstFreeId + getNumberOfReservedIds() - 1;
        }
        long newId = this.firstFreeId;
        this.firstFreeId ++;

        return newId;
    }


    // Reserves ids in the database and returns the first one. getNewUniqueResourceId then treats
    // getNumberOfReservedIds consecutive values starting there as its own.
    public abstract long reserveNewDocumentIds() throws SeriousStorageException;

    // Size of the block each reserveNewDocumentIds call reserves; it sets lastReservedId.
    public abstract long getNumberOfReservedIds() throws SeriousStorageException;


    // Id sources for folders and eraser rows, used by createFolder and insertNewEraser. They are
    // separate from the block counter.
    public abstract long generateNewFolderId() throws SeriousStorageException;
    public abstract long generateNewEraserId() throws SeriousStorageException;


    // Writes one content blob for a version. The content is read as an already compressed stream,
    // marked as ZIP with its type value, and passed with the attempt number to the subclass
    // insert. The stream is closed afterwards whether or not the insert succeeded.
    protected void storeContent(long documentId, long versionNum, DocumentContent content, int occurence)
            throws IOException, SQLException, SeriousStorageException
    {
        InputStream input = null;

        try
        {
            input = content.getCompressedDataStream();
        }
        catch (Content.ContentCompressionException cce)
        {
            // unwind() supplies the exception that is raised instead of the compression wrapper.
            throw cce.unwind();
        }

        try
        {
            storeContentDBSpecific(documentId, versionNum, content.getType().getTypeValue(),
                    input, Compression.ZIP, occurence, this.mStatementFactory);
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
        }
    }

    // Default blob insert through the statement factory. Exactly one inserted row counts as
    // success; any other count raises SeriousStorageException. The statement is closed quietly in
    // every case.
    protected void storeContentDBSpecific(long documentId, long versionNum,
            int contentType, InputStream input, Compression compress, int occurence, PreparedStatementFactory preparedStatementFactory)
                throws SeriousStorageException, SQLException, IOException
    {
        final PreparedStatement prepared = preparedStatementFactory.setupStoreBlob(
                getJDBConnection(), getDatabasePrefix(), documentId, versionNum, contentType,
                input, compress, occurence);
        try
        {
            final int result = prepared.executeUpdate();

            if (result != 1)
            {
                throw new SeriousStorageException("Insertion of document content failed (" + result +
                        " records updated).");
            }
        }
        finally
        {
            closeQuietly(prepared);
        }
    }

    // Allows at most one retry. The first attempt runs with occurrence 0. If shouldRetryStatement
    // accepts the SQLException, the insert runs once more with occurrence 1. A second failure, or
    // one that is not retryable, is rethrown.
    protected void storeContent(long documentId, long versionNum, DocumentContent content)
            throws IOException, SQLException, SeriousStorageException
    {
        int count = 0;
        boolean retry = true;
        while (retry)
        {
            retry = false;
            try
            {
                storeContent(documentId, versionNum, content, count);
            }
            catch (SQLException ex)
            {
                // Rolls back only when autocommit is off; with autocommit on there is no open
                // transaction to undo. Logging follows before the retry decision.
                if (!getJDBConnection().getAutoCommit())
                {
                    getJDBConnection().rollback();
                }
                logSqlException(ex);
                if (shouldRetryStatement(ex) && count < 1)
                {
                    count++;
                    retry = true;
                }
                else
                {
                    throw ex;
                }
            }
        }
    }

    // Replaces a document's preview. previewData is encoded as UTF-8 and compressed, all existing
    // preview rows of the document are deleted, and the new one is stored through the subclass. An
    // empty string only clears the old preview and stores nothing. previewData must not be null,
    // since its bytes are read first.
    protected void storePreview(long documentId, long versionNum, String previewData, int occurence)
            throws IOException, SQLException, SeriousStorageException
    {
        try (InputStream wrapper = new ByteArrayInputStream(previewData.getBytes("UTF-8")))
        {
            InputStream compressed = null;
            if (!previewData.isEmpty())
            {
                compressed = this.mCompressor.compress(wrapper);
            }
            try
            {
                // The delete matches only the document id, so previews of every version are
                // removed before the new one is written for versionNum.
                try (PreparedStatement prepared = getJDBConnection().prepareStatement(
                        "delete from " + getDatabasePrefix() + "MXCSMODPREVIEW " +
                        " where MPDOCIDENT = ? " ))
                {
                    prepared.setLong(1, documentId);
                    prepared.executeUpdate();
                }
                if (compressed != null)
                {
                    storePreviewDBSpecific(documentId, versionNum, compressed, Compression.ZIP, occurence);
                }
            }
            finally
            {
                if (compressed != null)
                {
                    compressed.close();
                }
            }
        }
    }

    // Same one-retry scheme as storeContent: attempt 0, then one retry with occurrence 1 if
    // shouldRetryStatement allows it. A manual transaction is rolled back and the error logged
    // first.
    protected void storePreview(long documentId, long versionNum, String previewData)
            throws IOException, SQLException, SeriousStorageException
    {
        int count = 0;
        boolean retry = true;
        while (retry)
        {
            retry = false;
            try
            {
                storePreview(documentId, versionNum, previewData, count);
            }
            catch (SQLException ex)
            {
                if (!getJDBConnection().getAutoCommit())
                {
                    getJDBConnection().rollback();
                }
                logSqlException(ex);
                if (shouldRetryStatement(ex) && count < 1)
                {
                    count++;
                    retry = true;
                }
                else
                {
                    throw ex;
                }
            }
        }
    }

    // Inserts the compressed preview stream for the given version; occurence is the attempt number
    // from the retry wrapper.
    protected abstract void storePreviewDBSpecific(long documentId, long versionNum,
            InputStream data, Compression compress, int occurence)
            throws SeriousStorageException, SQLException, IOException;

    // Recognises duplicate-key violations. It drives the retries for version numbers, wildcard
    // names and printout sequences, the tolerated duplicates among descriptor inserts, and the
    // silent skip in insertNewEraser.
    protected abstract boolean isRecordAlreadyExistsException(SQLException exception);

    // By default no error counts as a deadlock, so checkDeadlockException never pauses unless a
    // subclass overrides this.
    protected boolean isDeadlockDetectedException(SQLException exception)
    {
        return false;
    }

    /**
     * On a deadlock, waits a short random time so that the caller can retry.
     */
    @SuppressFBWarnings("SECPR")
    protected boolean checkDeadlockException(SQLException exception)
    {
        if (isDeadlockDetectedException(exception))
        {
            // The pause is drawn from 0 to 219 milliseconds with a time-seeded generator, which
            // spreads out colliding retries. An interruption just ends the pause early, and the
            // method still reports a deadlock.
            Random rnd = new Random(System.currentTimeMillis());
            try
            {
                Thread.sleep(rnd.nextInt(220));
            }
            catch (InterruptedException iex)
            {
                // nothing to do
            }
            return true;
        }
        return false;
    }

    // Decides whether storeContent and storePreview may repeat a failed insert once.
    protected abstract boolean shouldRetryStatement(SQLException exception);


    // Prepares a version record for insertion. It rejects a version belonging to another document,
    // stamps it with versionNum and the storing user, and sets the current time as change date
    // only when none is set. The passed object is changed in place, so the caller sees the
    // assigned number.
    protected void storeVersion(long documentId, long versionNum, DocumentVersion version,
            DocumentUser storingUser)
            throws SQLException, NotAllowedException, SeriousStorageException
    {
        if (version.getDocumentId() != documentId)
        {
            throw new InvalidArgumentException("Invalid version instance has been passed (doc ID = "
                    + version.getDocumentId() + "), expected ID = " + documentId + ".");
        }
        version.setVersion(versionNum);
        if (version.getChangeDate() == null)
        {
            version.setChangeDate(new Date());
        }
        version.setChanger(storingUser);

        storeVersion(version);
    }

    // Inserts the version row built by the statement factory. Anything but one inserted row raises
    // SqlExecutionException naming the document and version.
    protected void storeVersion(DocumentVersion version) throws SQLException, SeriousStorageException
    {
        try (PreparedStatement prepared = this.mStatementFactory.setupStoreVersion(getJDBConnection(), getDatabasePrefix(), version))
        {
            int result = prepared.executeUpdate();

            if (result != 1)
            {
                throw new SqlExecutionException("Insertion of version info failed (" + result
                        + " records updated, doc ID = " + version.getDocumentId() + ", version " + version.getVersion() + ").");
            }
        }
    }


    // Inserts one folder row with its parent, model version, name, system attributes and
    // description. Anything but one inserted row is an error.
    protected void storeFolder(DocumentFolderInfo folder) throws SQLException, SeriousStorageException
    {
        PreparedStatement prepared =
                getJDBConnection().prepareStatement("insert into " +
                        getDatabasePrefix() + "MXCSDOCFOLDERS " +
                        "  (FLDRIDENT, " +
                        "   FLDRPARENT, " +
                        "   FLDRMODELVERSION, " +
                        "   FLDRNAME, " +
                        "   FLDRSYSATTR, " +
                        "   FLDRDESCRIPTION) " +
                        "  values (?, ?, ?, ?, ?, ?) ");
        try
        {
            prepared.setLong(1, folder.getFolderId());
            prepared.setLong(2, folder.getParentId());
            prepared.setLong(3, folder.getFolderVersion());
            prepared.setString(4, folder.getName());
            prepared.setInt(5, folder.getSysAttr());
            prepared.setString(6, folder.getDescription());

            int result = prepared.executeUpdate();

            if (result != 1)
            {
                throw new SqlExecutionException("Folder insertion failed (" + result +
                        " records updated, folder ID = " + folder.getFolderId() + ").");
            }
        }
        finally
        {
            prepared.close();
        }
    }


    // Finds the highest existing name in the folder made of namePrefix plus exactly astericsCount
    // digits. Returns it as a one-element list, an empty list when none exists, or null after an
    // SQL error the handler did not raise.
    private List<String> getDocumentNamesBeginningWith(long folderId, String namePrefix, int astericsCount)
            throws SeriousStorageException, SQLException
    {
        boolean tryAgain = false;
        do
        {
            try
            {
                // The LIKE pattern, with one underscore per digit, fixes the suffix length. The
                // range from prefix plus zeros to prefix plus nines narrows the candidates, and
                // descending order puts the largest first.
                PreparedStatement prepared = getJDBConnection().prepareStatement(
                        "select DOCNAME " +
                        "  from " + getDatabasePrefix() + "MXCSDOCUMENT " +
                        "  where DOCFOLDER = ? " +
                        " AND (DOCNAME like ?) AND (DOCNAME >= ?)" +
                        " AND (DOCNAME <= ?) " +
                        " ORDER BY DOCNAME DESC");
                try
                {
                    // Example for prefix INV and four digits: pattern INV____, lower bound
                    // INV0000, upper bound INV9999.
                    StringBuilder buffNulls = new StringBuilder();
                    StringBuilder buffNines = new StringBuilder();
                    StringBuilder buffSuffix = new StringBuilder();
                    for (int i = 0; i < astericsCount; i++) {
                        buffNulls.append('0');
                        buffNines.append('9');
                        buffSuffix.append('_');
                    }
                    prepared.setLong(1, folderId);
                    prepared.setString(2, namePrefix + buffSuffix);
                    prepared.setString(3, namePrefix + buffNulls);
                    prepared.setString(4, namePrefix + buffNines);
                    try (ResultSet result = prepared.executeQuery())
                    {
                        List<String> list = new ArrayList<>();

                        // Rows whose suffix still holds a non-digit are skipped; the first
                        // all-digit row is the maximum, so the loop stops there. Example: with
                        // INV00A1 and INV0012 stored, INV00A1 sorts first and is skipped, and
                        // INV0012 is returned.
                        while (result.next())
                        {
                            String resultString = result.getString("DOCNAME");
                            String number = resultString.substring(resultString.length() - astericsCount);
                            boolean endsWithNumber = true;

                            for (int i = 0; i < number.length(); i++)
                            {
                                if (!Character.isDigit(number.charAt(i)))
                                {
                                    endsWithNumber = false;
                                    break;
                                }
                            }

                            if (endsWithNumber)
                            {
                                list.add(resultString);                            
                                break;
                            }
                        }

                        return list;
                    }
                }
                finally
                {
                    prepared.close();
                }
            }
            catch (SQLException sqle)
            {
                // On a deadlock, checkDeadlockException pauses briefly and the query repeats. Any
                // other error goes to handleSeriousSQLException; if that returns, the method gives
                // up with null.
                if (!getJDBConnection().getAutoCommit())
                {
                    getJDBConnection().rollback();
                }
                boolean deadLockException = checkDeadlockException(sqle);
                if (deadLockException)
                {
                    tryAgain = true;
                }
                else
                {
                    handleSeriousSQLException(sqle);
                }
                if (!tryAgain)
                {
                    return null;
                }
            }
        }
        while (tryAgain);

        return null;
    }


    // Static lock shared by all instances of the class. Wildcard name generation and the insert or
    // update that follows run under it, so two threads here cannot compute the same next number at
    // once. Other processes are not covered by a Java lock, which is why duplicate keys are still
    // retried.
    private final static Object documentNameLock = new Object();


    // Counts trailing asterisks of docName, but only for items the statement factory classifies as
    // documents; other kinds always yield 0. Example: REPORT** gives 2, while A*B gives 0 because
    // counting stops at the first non-asterisk from the end.
    protected int getAsterisksCount(DocumentHeader documentHeader, String docName) throws SeriousStorageException
    {
        int result = 0;

        if (this.mStatementFactory.isDocument(documentHeader))
        {
            int l = docName.length();

            for (int i = l - 1; i >= 0; i--) {
                if  (docName.charAt(i) == '*') {
                    result++;
                } else {
                    break;
                }
            }
        }

        return result;
    }


    // Replaces the trailing asterisks of the header's current name with the next free zero-padded
    // number in its folder. The name is read from the header itself, so the header must carry the
    // original wildcard name on every call. The retry loops restore it before each new try.
    private void fillNameWildcards(DocumentHeader header, int asteriskCount) throws SeriousStorageException, SQLException
    {
        if (!this.mStatementFactory.isDocument(header))
        {
            return;
        }

        String name = header.getDocumentName().getName();
        name = name.substring(0, name.length() - asteriskCount);
        if (asteriskCount == 1) {
            // A single asterisk expands to a four-digit number.
            asteriskCount = 4;
        }
        // Digits start right after the stripped prefix; INV*** leaves INV and a number position of
        // 3.
        final int numberPos = name.length();

        List<String> aNames = getDocumentNamesBeginningWith(header.getFolderId(), name, asteriskCount);

        if (aNames == null)
        {
            throw new SqlExecutionException("Unable to find out the highest document number.");
        }
        // max stays 0 when no numbered name exists, so the first generated number is 1. A suffix
        // too large for an int is skipped by the parse.
        int max = 0;

        for (String aName : aNames) {
            int val;
            try {
                val = Integer.parseInt(aName.substring(numberPos));
            }
            catch (NumberFormatException ex) {
                continue;
            }

            if (val > max)
            {
                max = val;
            }
        }

        max ++;
        String valueStr = String.valueOf(max);

        // Example: INV* with INV0012 stored yields 13, padded to INV0013. With INV** and INV99
        // stored, the next value 100 has three digits but the width is 2, so an exception is
        // raised instead.
        if (valueStr.length() > asteriskCount) {
            throw new SqlExecutionException("Document name * exceeds the limit.");
        }
        StringBuilder buff = new StringBuilder();
        buff.append("0".repeat(asteriskCount));
        buff.replace(buff.length() - valueStr.length(), buff.length(), valueStr);
        // The new name carries UNKNOWN_FOLDER_NAME as its folder part.
        DocumentName docName = new DocumentName(FolderName.UNKNOWN_FOLDER_NAME, name + buff);

        header.setDocumentName(docName);
    }

    // Inserts a new header row. A name without trailing asterisks is inserted as is, and an
    // SQLException goes to the caller. With asterisks, name generation and insert run under
    // documentNameLock and are retried when the database reports a duplicate key or a deadlock.
    protected void storeDocumentHeader(DocumentHeader header) throws SQLException, SeriousStorageException
    {
        PreparedStatement prepared = this.mStatementFactory.setupStoreHeader(
                getJDBConnection(), getDatabasePrefix(), header);

        try
        {
            boolean tryAgain;
            int result = 0;
            DocumentName originalName = header.getDocumentName();

            int asteriskCount = getAsterisksCount(header, originalName.getName());

            if (asteriskCount == 0) {
                tryAgain = false;
                // Parameter 4 of the factory's insert statement is the document name. The
                // statement is prepared once, and only this parameter changes between attempts.
                setDocumentNameParameter(prepared, 4, originalName);
                result = prepared.executeUpdate();
            }
            else {
                synchronized (documentNameLock) {
                    DocumentName firstTryName = null;

                    do
                    {
                        tryAgain = false;

                        fillNameWildcards(header, asteriskCount);
                        setDocumentNameParameter(prepared, 4, header.getDocumentName());
                        
                        try {
                            try {
                                result = prepared.executeUpdate();
                            }
                            catch (SQLException except) {
                                if (!getJDBConnection().getAutoCommit()) {
                                    getJDBConnection().rollback();
                                }
                                // The duplicate check comes first, so the deadlock pause in
                                // checkDeadlockException only runs for other errors. If the same
                                // generated name fails twice in a row, the number query keeps
                                // producing a name the database refuses, so the loop stops instead
                                // of spinning.
                                if (isRecordAlreadyExistsException(except) || checkDeadlockException(except)) {
                                    if (firstTryName != null &&
                                            firstTryName.toString().equals(header.getDocumentName().toString()))
                                    {
                                        throw new SeriousStorageException("Unable to find new document name. " +
                                                "Got the same name twice (" + header.getDocumentName() + ")", except);
                                    }
                                    firstTryName = header.getDocumentName();
                                    // The wildcard name must be restored because fillNameWildcards
                                    // strips asterisks from whatever name the header currently
                                    // holds.
                                    header.setDocumentName(originalName);
                                    tryAgain = true;
                                }
                                else {
                                    // Other errors go to the handler; a NotAllowedException it
                                    // raises is rewrapped as SeriousStorageException below.
                                    handleSQLExceptionCarefully(except);
                                }
                            }
                        }
                        catch (NotAllowedException eex)
                        {
                            throw new SeriousStorageException(eex.getMessage(), eex);
                        }
                    } while (tryAgain);
                }
            }

            // When the loop ends normally tryAgain is false, so this checks the row count of the
            // last finished attempt.
            if (result != 1 && !tryAgain)
            {
                throw new SqlExecutionException("Document header insertion failed (" + result +
                        " records updated, doc ID = " + header.getDocumentId() + ").");
            }
        }
        finally
        {
            closeQuietly(prepared);
        }
    }


    // Rewrites an existing version row from the factory statement; a count other than one is
    // reported as an error.
    protected void updateVersion(DocumentVersion version) throws SQLException, SeriousStorageException
    {
        PreparedStatement prepared = this.mStatementFactory.setupUpdateVersion(
                getJDBConnection(), getDatabasePrefix(), version);

        try
        {
            int result = prepared.executeUpdate();

            if (result != 1)
            {
                throw new SqlExecutionException("Version info update failed (" + result +
                        " records updated, doc ID = " + version.getDocumentId() + ", version " + version.getVersion() + ").");
            }
        }
        finally
        {
            closeQuietly(prepared);
        }
    }

    private long incrementVersionNumber(long lastVersion)
    {
        return lastVersion + 1;
    }

    // Writes a new version numbered one above the document's last version.
    @Override
    public long writeDocument(long documentId, DocumentHeader header, DocumentVersion version,
            DocumentUser user, DocumentContent content, DocumentContent printLayout, boolean activate,
            AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        return writeDocument(documentId, -1, header, version, user, content, printLayout, activate, rights);
    }

    // Stores a new version and returns its number. Order: pick the number, check write rights,
    // insert the version row with duplicate retries, update the passed header, then store the
    // content and print layout blobs. Without activation the last-version pointer moves before the
    // blobs are written; with activation both active and last version are set afterwards in one
    // statement. setVersion of 0 or more forces that number; -1 means last plus one.
    @Override
    public long writeDocument(long documentId, long setVersion, DocumentHeader header, DocumentVersion version,
            DocumentUser user, DocumentContent content, DocumentContent printLayout, boolean activate,
            AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            long lastVersion = setVersion > -1 ? setVersion : incrementVersionNumber(readLastVersionNumber(documentId));

            // Rights are checked only when supplied, lacking WRITE_DOCUMENTS, and the id is one
            // the factory classifies as a document.
            if (rights != null && !rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS) &&
                    this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
            }

            // When the version number is already taken, the last number is re-read directly from
            // the database. If that suggests the number that just failed, one more attempt is
            // allowed before the error is rethrown. Example: attempt 5 fails and the direct read
            // gives 4, so verified is 5; the flag is cleared and 6 is tried. If 6 fails and the
            // read gives 5, verified equals 6 and the exception is rethrown.
            boolean sameVersionTried = true;
            while (true)
            {
                try
                {
                    storeVersion(documentId, lastVersion, version, user);
                    break;
                }
                catch (SQLException sqle)
                {
                    if (!getJDBConnection().getAutoCommit())
                    {
                        getJDBConnection().rollback();
                    }
                    if (isRecordAlreadyExistsException(sqle))
                    {
                        long verifiedLastVersion = incrementVersionNumber(readLastVersionNumberDirect(documentId));
                        if (verifiedLastVersion == lastVersion)
                        {
                            if (sameVersionTried)
                            {
                                sameVersionTried = false;
                            }
                            else
                            {
                                throw sqle;
                            }
                        }
                        long prevVersion = lastVersion;
                        version.resetVersion();
                        // The next attempt is at least the failed number plus one, or the verified
                        // number if higher: attempt 5 with the last version read as 6 moves to 7.
                        lastVersion = Math.max(verifiedLastVersion, lastVersion + 1);
                        Debug.message("Error storing document version (" + documentId + "," +
                                prevVersion + ") retrying with " + lastVersion, 3);
                    }
                    else
                    {
                        throw sqle;
                    }
                }
            }

            if (header != null)
            {
                if (header.getDocumentId() != documentId)
                {
                    throw new InvalidArgumentException("Invalid document instance has been passed " +
                            "(doc ID = " + header.getDocumentId() + "), expected ID = " + documentId + ".");
                }
                header.setLastVersionNumber(lastVersion);
                if (activate)
                {
                    header.setActiveVersion(version);
                }
            }

            // Without activation only the last version number advances. With activation this step
            // waits for updateDocumentActiveAndLastVersion after the blobs are stored.
            if (!activate)
            {
                updateDocumentLastVersion(documentId, lastVersion);
            }

            if (content != null)
            {
                // Content and print layout are stored under the same version number, and each call
                // retries once on its own.
                storeContent(documentId, lastVersion, content);
            }

            if (printLayout != null)
            {
                storeContent(documentId, lastVersion, printLayout);
            }

            if (activate)
            {
                updateDocumentActiveAndLastVersion(version);
            }

            return lastVersion;
        }
        catch (ZipException ze)
        {
            throw new SqlExecutionException("Document content compression failed.", ze);
        }
        catch (IOException ioe)
        {
            throw new SqlExecutionException("Document content writting failed.", ioe);
        }
        catch (SQLException sqle)
        {
            // If the handler returns instead of throwing, -1 signals that no version number is
            // available.
            handleSQLExceptionCarefully(sqle);
            return -1;
        }
    }


    // Resolves the folder name to its id first, so an unknown folder raises
    // FolderNotFoundException before any query.
    @Override
    public DocumentHeader[] getDocumentHeaders(FolderName folderName, DocumentType docType,
            Locale contentLocale, AccessRights rights, boolean allowDeletedDocuments)
            throws InvalidDocumentNameException, FolderNotFoundException, SeriousStorageException
    {
        long folderId = getFolderId(folderName);
        return getDocumentHeaders(folderId, docType, contentLocale, rights, allowDeletedDocuments);
    }

    @Override
    public DocumentHeader[] getDocumentHeaders(long folderId, DocumentType docType,
            Locale contentLocale, AccessRights rights, boolean allowDeletedDocuments)
            throws InvalidDocumentNameException, SeriousStorageException
    {
        return getDocumentHeaders(folderId, docType, contentLocale, rights, null, null, allowDeletedDocuments);
    }

    // A negative folder id passes no folder array. The paging arguments are fixed at -1, 0 and 0,
    // and subfolders are not included.
    @Override
    public DocumentHeader[] getDocumentHeaders(long folderId, DocumentType docType,
            Locale contentLocale, AccessRights rights, ListFilter optionalFilter,
            ExecutionTimeWatcher optionalWatcher, boolean allowDeletedDocuments)
            throws InvalidDocumentNameException, SeriousStorageException
    {
        return getDocumentHeaders(
                folderId < 0 ? null : new long[] { folderId }, false,
                docType, contentLocale, rights, optionalFilter, optionalWatcher, -1, 0, 0, allowDeletedDocuments);
    }

    // Counts matching headers with the factory's count query. A null query yields 0, while a query
    // that returns no row at all is an error. The ExtendedQuery is closed with commit only when
    // execution succeeded.
    @Override
    public int getDocumentCount(long[] folderIds, boolean includeSubfolders, DocumentType documentType,
            AccessRights accessRights, ListFilter listFilter, boolean allowDeletedDocuments)
            throws InvalidDocumentNameException, SeriousStorageException
    {
        checkAccessRights(documentType, accessRights);

        try
        {
            ExtendedQuery execution = this.mStatementFactory.setupDocumentCountQuery(this, folderIds,
                    includeSubfolders, documentType, accessRights, listFilter, allowDeletedDocuments);

            boolean doCommit = true;

            if (execution == null)
            {
                return 0;
            }

            try (PreparedStatement prepared = execution.getPreparedStatement();
                    ResultSet resultSet = prepared.executeQuery())
            {
                if (!resultSet.next())
                {
                    throw new SeriousStorageException("Select count in document list did not return any record.");
                }

                return resultSet.getInt(1);
            }
            catch (Exception ex)
            {
                doCommit = false;

                throw ex;
            }
            finally
            {
                execution.close(doCommit);
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
            return 0;
        }
    }

    // Loads headers for one or more folders through the factory's list query. Localized content is
    // requested only for localized types, and DocumentType.ALL becomes UNKNOWN before the query is
    // built. Each row becomes a header with its id from column 1 and its other fields filled by
    // the factory.
    @Override
    public DocumentHeader[] getDocumentHeaders(long[] folderIds, boolean includeSubfolders, DocumentType docType,
            Locale contentLocale, AccessRights rights, ListFilter optionalFilter, ExecutionTimeWatcher optionalWatcher,
            long offsetDocId, int offsetElements, int offsetCompare, boolean allowDeletedDocuments)
            throws InvalidDocumentNameException, SeriousStorageException
    {
        checkAccessRights(docType, rights);

        if (docType == null || !docType.isLocalized())
        {
            contentLocale = null;
        }
        if (DocumentType.ALL.equals(docType))
        {
            docType = DocumentType.UNKNOWN;
        }
        try
        {
            ExtendedQuery execution = this.mStatementFactory.setupDocumentsQuery(this, folderIds,
                    includeSubfolders, docType, contentLocale, rights, optionalFilter, offsetDocId,
                    offsetElements, offsetCompare, allowDeletedDocuments);

            boolean doCommit = true;

            if (execution == null)
            {
                return new DocumentHeader[0];
            }

            try (PreparedStatement prepared = execution.getPreparedStatement();
                    ResultSet resultSet = prepared.executeQuery())
            {
                ArrayList<DocumentHeader> list = new ArrayList<>();

                while (resultSet.next())
                {
                    DocumentHeader header = new DocumentHeader(resultSet.getLong(1));

                    this.mStatementFactory.fillHeader(header, resultSet, (contentLocale != null));

                    list.add(header);

                    // The watcher is consulted after every row; when it refuses, the headers read
                    // so far are returned as a partial result.
                    if (optionalWatcher != null && !optionalWatcher.check())
                    {
                        break;
                    }
                }

                return list.toArray(new DocumentHeader[0]);
            }
            catch (Exception ex)
            {
                doCommit = false;

                throw ex;
            }
            finally
            {
                execution.close(doCommit);
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
            // Reached only if the handler does not throw.
            return null;
        }
    }


    // Returns column 1 of each row from the factory's facet query for property, with maxResults
    // passed to the factory. A null query yields an empty array.
    @Override
    public String[] getFacetValues(long[] folderIds, boolean includeSubfolders, DocumentType docType,
            AccessRights rights, VirtualTreeListFilter listFilter, String property, int maxResults)
            throws SeriousStorageException
    {
        checkAccessRights(docType, rights);

        try
        {
            ExtendedQuery execution = this.mStatementFactory.setupFacetsQuery(this, folderIds,
                    includeSubfolders, docType, listFilter, property, maxResults);

            boolean doCommit = true;

            if (execution == null)
            {
                return new String[0];
            }

            try (PreparedStatement prepared = execution.getPreparedStatement();
                    ResultSet resultSet = prepared.executeQuery())
            {
                ArrayList<String> list = new ArrayList<>();

                while (resultSet.next())
                {
                    list.add(resultSet.getString(1));
                }

                return list.toArray(new String[0]);
            }
            catch (Exception ex)
            {
                doCommit = false;

                throw ex;
            }
            finally
            {
                execution.close(doCommit);
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
            return null;
        }
    }

    // Listing needs LIST_DOCUMENTS only for document types and only when rights are given; null
    // rights skip the check.
    private void checkAccessRights(DocumentType documentType, AccessRights accessRights)
            throws InsufficientPermissionException
    {
        if (documentType.isDocument() && accessRights != null &&
                !accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS))
        {
            throw new InsufficientPermissionException(AccessPermission.LIST_DOCUMENTS,
                    "Permission needed to list documents/models.");
        }
    }


    // With checkIsLast, the return value reports whether any row was updated, and zero rows is not
    // an error. Without it, zero rows raises DocumentNotFoundException.
    protected boolean updateDocumentActiveVersion(DocumentVersion version, boolean checkIsLast)
            throws SQLException, DocumentNotFoundException, SeriousStorageException
    {
        try (PreparedStatement prepared = this.mStatementFactory.setupUpdateDocumentActiveVersion(
                getJDBConnection(), getDatabasePrefix(), version, checkIsLast))
        {
            int result = prepared.executeUpdate();

            if (checkIsLast)
            {
                return result > 0;
            }

            if (result > 0)
            {
                return true;
            }

            throw new DocumentNotFoundException("Document with ID " + version.getDocumentId() +
                    " was not found.");
        }
    }

    // Sets active and last version from one version object in a single update; zero rows means the
    // document is missing.
    protected void updateDocumentActiveAndLastVersion(DocumentVersion version)
            throws SQLException, DocumentNotFoundException, SeriousStorageException
    {
        PreparedStatement prepared = this.mStatementFactory.setupUpdateActiveAndLastVersion(
                getJDBConnection(), getDatabasePrefix(), version);

        try
        {
            int result = prepared.executeUpdate();

            if (result > 0)
            {
                return;
            }

            throw new DocumentNotFoundException("Document with ID " + version.getDocumentId() +
                    " was not found.");
        }
        finally
        {
            closeQuietly(prepared);
        }
    }

    // Moves only the last-version pointer; zero rows means the document is missing.
    protected void updateDocumentLastVersion(long documentId, long lastVersion)
            throws SQLException, DocumentNotFoundException, SeriousStorageException
    {
        try (PreparedStatement prepared = this.mStatementFactory.setupUpdateDocumentLastVersion(
                getJDBConnection(), getDatabasePrefix(), documentId, lastVersion))
        {
            int result = prepared.executeUpdate();

            if (result <= 0)
            {
                throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
            }
        }
    }


    @Override
    public void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user)
            throws DocumentNotFoundException, SeriousStorageException
    {
        // The print date is the current time from CalendarInstance.
        writeDocumentPrinted(documentId, header, user, CalendarInstance.getCalendar().getTime());
    }

    // Records printer and print time in the database, then copies them onto the header. The update
    // runs before the header id is compared.
    @Override
    public void writeDocumentPrinted(long documentId, DocumentHeader header, DocumentUser user, Date time)
            throws DocumentNotFoundException, SeriousStorageException
    {
        try (PreparedStatement prepared = this.mStatementFactory.setupWriteDocumentPrinted(getJDBConnection(),
                getDatabasePrefix(), documentId, user, time))
        {
            int updated = prepared.executeUpdate();

            if (updated <= 0)
            {
                throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
            }

            if (header != null)
            {
                if (header.getDocumentId() != documentId)
                {
                    throw new InvalidArgumentException("Invalid document instance has been passed " +
                            "(doc ID = " + header.getDocumentId() + "), expected ID = " + documentId + ".");
                }
                header.setPrintedBy(user);
                header.setPrintDate(time);
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
    }


    // Rewrites a header row. Trailing asterisks in the new name are replaced by the next free
    // number, with the same lock, retry and same-name-twice rule as storeDocumentHeader. Here the
    // name is parameter 1 of the factory's update statement.
    @Override
    public void updateDocumentHeader(DocumentHeader header, DocumentUser user, AccessRights rights)
            throws NotAllowedException, SeriousStorageException
    {
        if (header.isDocument())
        {
            checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
        }

        try (PreparedStatement prepared = this.mStatementFactory.setupUpdateDocumentHeader(
                getJDBConnection(), getDatabasePrefix(), header))
        {
            boolean tryAgain;
            int result = 0;
            DocumentName originalName = header.getDocumentName();
            int asteriskCount = getAsterisksCount(header, originalName.getName());

            if (asteriskCount == 0) {
                tryAgain = false;

                setDocumentNameParameter(prepared, 1, originalName);
                result = prepared.executeUpdate();
            }
            else {
                synchronized (documentNameLock) {
                    DocumentName firstTryName = null;

                    do {
                        tryAgain = false;
                        fillNameWildcards(header, asteriskCount);
                        setDocumentNameParameter(prepared, 1, header.getDocumentName());

                        try {
                            try {
                                result = prepared.executeUpdate();
                            }
                            catch (SQLException except) {
                                if (!getJDBConnection().getAutoCommit()) {
                                    getJDBConnection().rollback();
                                }
                                // Same order as on insert: duplicate key first, and the deadlock
                                // pause only for other errors.
                                if (isRecordAlreadyExistsException(except) || checkDeadlockException(except)) {
                                    if (firstTryName != null &&
                                            firstTryName.toString().equals(header.getDocumentName().toString()))
                                    {
                                        throw new SeriousStorageException("Unable to find new document name. " +
                                                "Got the same name twice (" + header.getDocumentName() + ")", except);
                                    }
                                    firstTryName = header.getDocumentName();
                                    header.setDocumentName(originalName);
                                    tryAgain = true;
                                }
                                else {
                                    handleSQLExceptionCarefully(except);
                                }
                            }
                        }
                        catch (NotAllowedException eex)
                        {
                            throw new SeriousStorageException(eex.getMessage(), eex);
                        }

                    } while (tryAgain);
                }
            }

            if (!tryAgain && result != 1)
            {
                throw new SqlExecutionException("Document header update failed (" + result +
                        " records updated, doc ID = " + header.getDocumentId() + ").");
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // The factory gets the description and id, and both are bound again at positions 1 and 2
    // before execution. Anything but exactly one updated row is reported as
    // DocumentNotFoundException.
    @Override
    public void updateDocumentDescription(long documentId, String newDescription, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try (PreparedStatement prepared = this.mStatementFactory.setupUpdateDocumentDescription(
                getJDBConnection(), getDatabasePrefix(), documentId, newDescription))
        {
            prepared.setString(1, newDescription);
            prepared.setLong(2, documentId);

            int result = prepared.executeUpdate();

            if (result != 1)
            {
                throw new DocumentNotFoundException("Document description update failed (" + result +
                        " records updated, doc ID = " + documentId + ").");
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    // Makes an existing version the active one. The version is read first, so an unknown version
    // number fails before any update. The active pointer is then set with checkIsLast off, so a
    // missing document raises DocumentNotFoundException.
    @Override
    public void activateDocumentVersion(long documentId, DocumentHeader header,
            long versionNum, AccessRights rights)
            throws DocumentNotFoundException, VersionNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            if (rights != null && this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
            }

            DocumentVersion version = readVersion(documentId, versionNum);

            updateDocumentActiveVersion(version, false);

            if (header != null)
            {
                if (header.getDocumentId() != documentId)
                {
                    throw new InvalidArgumentException("Invalid document instance has been passed " +
                            "(doc ID = " + header.getDocumentId() + "), expected ID = " + documentId + ".");
                }
                header.setActiveVersion(version);
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Updates the data of a stored version and activates it only if the factory's conditional
    // update matched. The header's active version changes only in that case.
    @Override
    public void writeDocumentVersion(long documentId, DocumentHeader header,
            DocumentVersion version, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        if (version.getDocumentId() != documentId)
        {
            throw new InvalidArgumentException("Invalid version instance has been passed (doc ID = " +
                    version.getDocumentId() + "), expected ID = " + documentId + ".");
        }

        try
        {
            if (rights != null && this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
            }

            updateVersion(version);

            if (updateDocumentActiveVersion(version, true))
            {
                if (header != null)
                {
                    if (header.getDocumentId() != documentId)
                    {
                        throw new InvalidArgumentException("Invalid document instance has been passed " +
                                "(doc ID = " + header.getDocumentId() + "), expected ID = " + documentId + ".");
                    }
                    header.setActiveVersion(version);
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    // Folder infos by id. Every folder lookup fills it, storeFolderVersion and createFolder update
    // it, and deleteFolder removes entries. Only the lookups made for findProjectId read from it.
    private final FolderInfoCache mFolderInfoCache = new FolderInfoCache();


    @Override
    public DocumentFolderInfo getFolderInfo(long folderId) throws FolderNotFoundException, SeriousStorageException
    {
        // Public lookups always query the database and refresh the cache entry.
        return getFolderInfo(folderId, false);
    }

    // With updatable set, a cached entry is returned without a query; otherwise the folder is
    // loaded from the database and put into the cache.
    private DocumentFolderInfo getFolderInfo(long folderId, boolean updatable) throws FolderNotFoundException, SeriousStorageException
    {
        DocumentFolderInfo folder = updatable ?
                this.mFolderInfoCache.find(folderId) : null;

        if (folder != null)
        {
            return folder;
        }
        folder = super.getFolderInfo(folderId);
        this.mFolderInfoCache.add(folderId, folder);

        return folder;
    }

    // Returns the project folder for folderId, which is its ancestor (or itself) sitting directly
    // below a top-level folder, or -1 (no project) for a top-level folder itself, such as \library,
    // which sits below none. This lookup reads cached folder infos.
    private long findProjectId(long folderId) throws FolderNotFoundException, SeriousStorageException
    {
        DocumentFolderInfo folderInfo = getFolderInfo(folderId, true);
        long projectId = folderId;

        if (folderInfo.getParentId() == -1)
        {
            return -1;
        }
        while (folderInfo != null)
        {
            DocumentFolderInfo parentInfo = getFolderInfo(folderInfo.getParentId(), true);
            // Stops once the parent is a top-level folder, whose own parent is -1. For the chain
            // A/B/C/D with A at the top, starting at D it yields C and then B, and returns B.
            // Starting at B it returns B itself; starting at A it has returned -1 above.
            if (parentInfo.getParentId() == -1)
            {
                break;
            }
            projectId = parentInfo.getFolderId();
            folderInfo = parentInfo;
        }
        return projectId;
    }

    @Override
    public DocumentHeader createDocument(long folderId, DocumentName documentName,
            DocumentType documentType, DocumentUser creatingUser,  DocumentUser lockingUser,
            DocumentHeader.Versioning versioning, AccessRights rights)
            throws NotAllowedException, SeriousStorageException
    {
        // Delegates without title or description, leaving the header defaults.
        return createDocument(folderId,
                documentName, documentType, creatingUser,
                lockingUser, versioning, rights, null, null);
    }

    // Builds and inserts a new header. The creating user holds an exclusive lock from the start,
    // with lock date equal to creation date. Document folders get project id -1; other folders use
    // the project found by findProjectId. Versioning, title and description are set only when
    // given. If the name ends in asterisks, storeDocumentHeader replaces them, and the returned
    // header carries the generated name.
    public DocumentHeader createDocument(long folderId, DocumentName documentName,
            DocumentType documentType, DocumentUser creatingUser,  DocumentUser lockingUser,
            DocumentHeader.Versioning versioning, AccessRights rights, String title, String description)
                    throws NotAllowedException, SeriousStorageException
    {
        if (documentType.isDocument())
        {
            checkRights(rights, AccessPermission.CREATE_DOCUMENTS);
        }

        try
        {
            Date now = CalendarInstance.getCalendar().getTime();
            DocumentHeader header = new DocumentHeader(getNewDocumentId(folderId));

            header.setDocumentType(documentType);
            header.setFolderId(folderId);

            header.setProjectId(isDocumentFolder(folderId) ? -1 : findProjectId(folderId));
            header.setDocumentName(documentName);

            header.setCreatedBy(creatingUser);
            header.setCreationDate(now);

            header.setLockedBy(lockingUser);
            header.setLockedByUser(creatingUser);
            header.setLockDate(now);
            header.setLockingMode(DocumentLockingMode.EXCLUSIVE);
            if (versioning != null) {
                header.setUseVersions(versioning);
            }
            if (title != null) {
                header.setTitle(title);
            }
            if (description != null) {
                header.setDescription(description);
            }

            storeDocumentHeader(header);

            return header;
        }
        catch (SQLException sqle)
        {
            // Duplicate keys reach the handler under RECORD_ALREADY_EXISTS; null is returned only
            // if it does not throw.
            handleSQLExceptionCarefully(sqle, SQLExceptionType.RECORD_ALREADY_EXISTS);
            return null;
        }
        catch (FolderNotFoundException fnfe)
        {
            // A folder that cannot be found is reported as a refused operation.
            throw new NotAllowedException(fnfe);
        }
    }


    // Deletes through the factory's delete statement; zero affected rows means the document did
    // not exist.
    @Override
    public void deleteDocument(long documentId, DocumentUser user, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            if (rights != null && this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.REMOVE_DOCUMENTS);
            }

            PreparedStatement prepared = this.mStatementFactory.setupDelete(getJDBConnection(),
                    getDatabasePrefix(), documentId);

            try
            {
                int result = prepared.executeUpdate();

                if (result == 0)
                {
                    throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
                }
            }
            finally
            {
                closeQuietly(prepared);
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    // Removes every version except the one to keep by passing NOT_EQUAL: keeping 3 of versions 1
    // to 5 removes 1, 2, 4 and 5.
    @Override
    public void deleteDocumentVersions(long documentId, DocumentVersion lastVersionKeep, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        deleteVersions(documentId, lastVersionKeep.getVersion(), rights,
                PreparedStatementFactoryBase.Comparison.NOT_EQUAL);
    }

    // Runs the factory's statements in order for the given comparison. Only the count of the last
    // statement decides whether the document was found, so earlier ones may affect zero rows. All
    // statements are closed afterwards.
    private void deleteVersions(long documentId, long versionNumber, AccessRights rights,
            PreparedStatementFactoryBase.Comparison operator)
            throws SeriousStorageException, DocumentNotFoundException, NotAllowedException
    {
        try
        {
            if (rights != null && this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.REMOVE_DOCUMENTS);
            }

            PreparedStatement[] prepared = this.mStatementFactory.setupDeleteDocumentVersions(getJDBConnection(),
                    getDatabasePrefix(), documentId, versionNumber, operator);
            try
            {
                for (int i = 0; i < prepared.length; i ++)
                {
                    int result = prepared[i].executeUpdate();

                    if (i == prepared.length - 1 && result < 1)
                    {
                        throw new DocumentNotFoundException("Document with ID " + documentId + " was not found.");
                    }
                }
            }
            finally
            {
                for (PreparedStatement preparedStatement : prepared) {
                    preparedStatement.close();
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    @Override
    public void deleteDocumentVersion(long documentId, long liveVersion, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        // EQUAL removes just that one version.
        deleteVersions(documentId, liveVersion, rights, PreparedStatementFactoryBase.Comparison.EQUAL);
    }

    @Override
    public void deleteNewDocumentVersions(long documentId, DocumentVersion version, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        // GREATER removes all versions newer than the given one: of versions 1 to 5 with 3 given,
        // 4 and 5 are removed.
        deleteVersions(documentId, version.getVersion(), rights, PreparedStatementFactoryBase.Comparison.GREATER);
    }


    @Override
    public void increaseFolderVersion(long folderId) throws SeriousStorageException, NotAllowedException
    {
        // The new folder version is a fresh value from the counter that also supplies document
        // ids, not the old version plus one.
        storeFolderVersion(folderId, getNewUniqueResourceId());
    }


    @Override
    public void storeFolderVersion(FolderName name, long version) throws FolderNotFoundException, SeriousStorageException, NotAllowedException
    {
        storeFolderVersion(getFolderId(name), version);
    }


    // Writes the folder version without checking the row count, so an unknown folder id changes
    // nothing and raises no error. A cached entry is replaced by a copy with the new version;
    // uncached folders stay uncached.
    @Override
    public void storeFolderVersion(long folderId, long version) throws SeriousStorageException, NotAllowedException
    {
        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("update " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
                            "set FLDRMODELVERSION = ? " +
                            " where FLDRIDENT = ? ");
            try
            {
                prepared.setLong(1, version);
                prepared.setLong(2, folderId);
                prepared.executeUpdate();
            }
            finally
            {
                prepared.close();
            }

            DocumentFolderInfo oldFolder = this.mFolderInfoCache.find(folderId);

            if (oldFolder != null)
            {
                DocumentFolderInfo newFolder = new DocumentFolderInfo(oldFolder.getParentId(), folderId, version);
                newFolder.setName(oldFolder.getName());
                newFolder.setSysAttr(oldFolder.getSysAttr());
                newFolder.setDescription(oldFolder.getDescription());

                this.mFolderInfoCache.add(folderId, newFolder);
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    // Creates a folder with a generated id and initial version -1, then caches it. Duplicate-key
    // failures reach the handler under RECORD_ALREADY_EXISTS, and createFolderPath catches
    // RecordAlreadyExistsException around this call.
    @Override
    public DocumentFolderInfo createFolder(long parentFolderId, String folderName,
            int folderSysAttr, String description, AccessRights rights)
            throws NotAllowedException, SeriousStorageException
    {
        checkRights(rights, AccessPermission.CREATE_FOLDERS);

        try
        {
            long folderId = generateNewFolderId();

            DocumentFolderInfo folderInfo = new DocumentFolderInfo(parentFolderId, folderId, -1);

            folderInfo.setName(folderName);
            folderInfo.setSysAttr(folderSysAttr);
            folderInfo.setDescription(description);

            storeFolder(folderInfo);

            this.mFolderInfoCache.add(folderInfo.getFolderId(), folderInfo);

            return folderInfo;
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle, SQLExceptionType.RECORD_ALREADY_EXISTS);
            return null;
        }
    }


    @Override
    public void deleteFolder(long folderId, AccessRights rights)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException
    {
        // Passes isEmpty as true, so a folder that still holds items is refused.
        deleteFolder(folderId, rights, true);
    }


    // Deletes a folder. For non-document folders it also removes their resource rows and recurses
    // into subfolders, so children go before parents. For R with child S: R's resources are
    // deleted, then S with its resources and children, then R's row. Document folders lose only
    // their own row here, and the cache entry is removed at the end.
    @Override
    public void deleteFolder(long folderId, AccessRights rights, boolean isEmpty)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException
    {
        checkRights(rights, AccessPermission.REMOVE_FOLDERS);

        boolean isDocumentFolder = isDocumentFolder(folderId);

        if (isEmpty)
        {
            // With isEmpty, the factory's count query runs first, and a count above zero raises
            // InvalidReferenceException before anything is deleted. In the recursion the same
            // check applies to each subfolder.
            try (PreparedStatement checkEmpty = this.mStatementFactory.setupCheckFolderEmpty(
                    getJDBConnection(), getDatabasePrefix(), folderId, isDocumentFolder))
            {
                ResultSet result = checkEmpty.executeQuery();
                if (result.next())
                {
                    long count = result.getLong(1);
                    if (count > 0)
                    {
                        throw new InvalidReferenceException("Folder is not empty, contains " + count + " documents or models.");
                    }
                }
            }
            catch (SQLException sqle)
            {
                handleSQLExceptionCarefully(sqle);
            }
        }

        if (!isDocumentFolder)
        {
            try
            {
                String sql = "delete from " + getDatabasePrefix() + "MXCSRESOURCE where (RESFOLDER = ?)";
                try (PreparedStatement deleteVersions = getJDBConnection().prepareStatement(sql))
                {
                    deleteVersions.setLong(1, folderId);
                    deleteVersions.executeUpdate();
                }

                // Subfolder ids are collected and the cursor closed before recursing, so the
                // nested deletes do not run while this result set is open.
                ArrayList<Long> subfolderIds = new ArrayList<>();
                sql = "select FLDRIDENT from " + getDatabasePrefix() + "MXCSDOCFOLDERS where (FLDRPARENT = ?)";
                try (PreparedStatement subfolders = getJDBConnection().prepareStatement(sql))
                {
                    subfolders.setLong(1, folderId);
                    ResultSet rs = subfolders.executeQuery();
                    try
                    {
                        while (rs.next())
                        {
                            subfolderIds.add(rs.getLong(1));
                        }
                    }
                    finally
                    {
                        rs.close();
                    }
                }

                for (Long sf : subfolderIds)
                {
                    deleteFolder(sf, rights, isEmpty);
                }
            }
            catch (SQLException sqle)
            {
                handleSQLExceptionCarefully(sqle);
            }
        }

        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement(
                            "delete from " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
                            "  where FLDRIDENT = ? ");
            try
            {
                prepared.setLong(1, folderId);
                int result = prepared.executeUpdate();

                // Zero deleted rows means the folder id was unknown.
                if (result <= 0)
                {
                    throw new FolderNotFoundException("Folder with ID " + folderId +
                            " was not found (deleteFolder).", (FolderName)null);
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
        this.mFolderInfoCache.remove(folderId);
    }


    // Renaming requires CREATE_FOLDERS, and zero updated rows means the folder is unknown. The
    // folder info cache is not touched here.
    @Override
    public void renameFolder(long folderId, String newFolderName, AccessRights rights)
            throws FolderNotFoundException, NotAllowedException, SeriousStorageException
    {
        checkRights(rights, AccessPermission.CREATE_FOLDERS);

        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("update " + getDatabasePrefix() + "MXCSDOCFOLDERS " +
                            "set FLDRNAME = ? " +
                            " where FLDRIDENT = ? ");
            try
            {
                prepared.setString(1, newFolderName);
                prepared.setLong(2, folderId);
                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new FolderNotFoundException("Folder with ID " + folderId +
                            " was not found. (Rename to '" + newFolderName + "'", (FolderName)null);
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    @Override
    public MultiProperties writeProperties(long documentId, Properties newProperties,
            AccessRights rights) throws NotAllowedException, SeriousStorageException
    {
        // Checks existing properties before writing.
        return writeProperties(documentId, newProperties, rights, false);
    }

    // Runs the factory's delete-all statement for the kind chosen by isDocument.
    public void deleteAllDocumentProperties(boolean isDocument) throws SeriousStorageException, SQLException
    {
        try (PreparedStatement preparedDel = this.mStatementFactory.setupDeleteAllProperties(
                getJDBConnection(), getDatabasePrefix(), isDocument))
        {
            preparedDel.executeUpdate();
        }
    }

    // Replaces a document's properties and returns the previous ones. With checking, the old set
    // is loaded; if both sets are empty or they compare equal, nothing is written, otherwise the
    // old rows are deleted before the inserts. With doNotCheckExisting nothing is deleted, and the
    // returned set is a copy of the new properties.
    @Override
    public MultiProperties writeProperties(long documentId, Properties newProperties,
            AccessRights rights, boolean doNotCheckExisting )
                    throws NotAllowedException, SeriousStorageException
    {
        try
        {
            if (rights != null && this.mStatementFactory.isDocument(documentId))
            {
                checkRights(rights, AccessPermission.WRITE_DOCUMENTS);
            }

            MultiProperties oldProperties;

            if (!doNotCheckExisting)
            {
                oldProperties = getProperties(documentId, null);

                if ((oldProperties instanceof LiteDocumentDatabase.EmptyMultiProperties && newProperties != null && newProperties.isEmpty()) ||
                       compareProperties(oldProperties, newProperties))
                {
                    return oldProperties;
                }

                if (!(oldProperties instanceof LiteDocumentDatabase.EmptyMultiProperties))
                {
                    try (PreparedStatement preparedDel = this.mStatementFactory.setupDeleteProperties(
                            getJDBConnection(), getDatabasePrefix(), documentId))
                    {
                        preparedDel.executeUpdate();
                    }
                }
            }
            else
            {
                oldProperties = new MultiProperties();
                oldProperties.addAll(newProperties);
            }

            // These two keys are removed from the caller's own Properties object after the
            // comparison, so they still count when deciding whether anything changed but are never
            // inserted here.
            if (newProperties != null)
            {
                newProperties.remove("METADATA.STATE");
                newProperties.remove("METADATA.ASSIGNEE");
            }

            if (newProperties == null || newProperties.isEmpty())
            {
                return oldProperties;
            }

            List<PreparedStatementFactory.Property> properties = new ArrayList<>();

            for (Map.Entry<Object, Object> e : newProperties.entrySet())
            {
                String key = (String)e.getKey();
                key = PropertyListFilter.normalizePropertyKey(key);
                Object values = e.getValue();

                // For list values, entries after the last non-empty one are dropped while empty
                // entries before it are kept: a, "", b, "" stores a, "" and b in that order.
                if (values instanceof List)
                {
                    int last = -1;

                    @SuppressWarnings("unchecked")
                    List<String> vl = (List<String>)values;

                    for (int i = 0; i < vl.size(); i++) {
                        if (processPropertyValue(vl.get(i))) {
                            last = i;
                        }
                    }
                    for (int i = 0; i <= last; i++) {
                        properties.add(new PreparedStatementFactory.Property(key, vl.get(i)));
                        // Each added entry gives the batch a chance to flush once it passes the
                        // chunk limit.
                        insertPropertiesIfNeeded(documentId, properties, false);
                    }
                }
                else
                {
                    if (processPropertyValue(values))
                    {
                        properties.add(new PreparedStatementFactory.Property(key, values.toString()));
                        insertPropertiesIfNeeded(documentId, properties,false);
                    }
                }
            }
            // Final flush of whatever is left.
            insertPropertiesIfNeeded(documentId, properties,true);

            return oldProperties;
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
            return null;
        }
    }

    // A value counts only if it is non-null and its string form is not empty.
    protected boolean processPropertyValue(Object values) {
        if (values != null) {
            String value = values.toString();
            return !value.isEmpty();
        }

        return false;
    }

    // Unchanged properties skip the write; a null old set never compares equal.
    protected boolean compareProperties(MultiProperties oldProperties, Properties newProperties)
    {
        return oldProperties != null && oldProperties.equals(newProperties, true);
    }

    // Flushes the pending list as one multi-row insert when it grows past
    // MULTI_INSERT_CHUNK_LIMIT, that is at 129 entries, or on the final call if anything is left.
    // The list is cleared only after a successful execution; a null statement from the factory
    // leaves it unchanged.
    protected void insertPropertiesIfNeeded(long documentID, List<PreparedStatementFactory.Property> properties, boolean last)
            throws SeriousStorageException, SQLException {
        final int size = properties.size();

        if ((last && size > 0) || size > MULTI_INSERT_CHUNK_LIMIT)
        {
            PreparedStatement preparedIns = this.mStatementFactory.setupInsertProperties(
                    getJDBConnection(), getDatabasePrefix(), documentID, properties);
            if (preparedIns != null)
            {
                try (PreparedStatement ps = preparedIns)
                {
                    preparedIns.executeUpdate();
                    properties.clear();
                }
            }
        }
    }


    // Version -1 stands for the document's last stored version number, not a new one. The preview
    // replaces any earlier preview of the document.
    @Override
    public void writeModelPreview(long documentId, long version, String previewData, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            long useVersion = version;

            if (useVersion == -1)
            {
                useVersion = readLastVersionNumber(documentId);
            }

            storePreview(documentId, useVersion, previewData);
        }
        catch (ZipException ze)
        {
            throw new SqlExecutionException("Model preview compression failed.", ze);
        }
        catch (IOException ioe)
        {
            throw new SqlExecutionException("Model preview writting failed.", ioe);
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }


    // Replaces all keywords of a document with the given ones, tagged with the version, where -1
    // means the last version. An empty array leaves existing keywords as they are, since nothing
    // runs then.
    @Override
    public void writeModelKeywords(long documentId, long version, String[] keywords, AccessRights rights)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            if (keywords.length > 0)
            {
                long useVersion = version;

                if (useVersion == -1)
                {
                    useVersion = readLastVersionNumber(documentId);
                }

                PreparedStatement prepared = getJDBConnection().prepareStatement(
                        "delete from " + getDatabasePrefix() + "MXCSMODKEYS " +
                        " where MKDOCIDENT = ? " );
                try
                {
                    prepared.setLong(1, documentId);
                    prepared.executeUpdate();
                }
                finally
                {
                    prepared.close();
                }

                // One prepared insert is reused for each keyword, and each must add exactly one
                // row.
                prepared = getJDBConnection().prepareStatement(
                        "insert into " + getDatabasePrefix() + "MXCSMODKEYS " +
                        "  (MKDOCIDENT, " +
                        "MKDOCVERSION, " +
                        "MKVALUE) " +
                        "values (?, ?, ?) ");
                try
                {
                    for (String keyword : keywords)
                    {
                        prepared.setLong(1, documentId);
                        prepared.setLong(2, useVersion);
                        prepared.setString(3, keyword);

                        int result = prepared.executeUpdate();

                        if (result != 1)
                        {
                            throw new SqlExecutionException("Insertion of model keywords failed (" + result +
                                    " records updated).");
                        }
                    }
                }
                finally
                {
                    prepared.close();
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }



    // Adds a log entry with an id from the unique counter. The operation is stored as its enum
    // ordinal, so reordering DocumentLogEntry.OperationType changes how stored rows read.
    @Override
    public void writeDocumentLog(long docId, DocumentLogEntry.OperationType logType, String userName, Date time)
            throws SeriousStorageException, NotAllowedException
    {
        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("insert into " + getDatabasePrefix() + "MXCSOFFLINELOG " +
                            " (OFFIDENT, " +
                            " OFFDOCIDENT, " +
                            " OFFOPERATION, " +
                            " OFFCHANGERGUID, " +
                            " OFFCHANGEDDATE) " +
                            " values (?, ?, ?, ?, ?) ");
            try
            {
                prepared.setLong(1, getNewUniqueResourceId());
                prepared.setLong(2, docId);
                prepared.setInt(3, logType.ordinal());
                prepared.setString(4, userName);
                setDateParameter(prepared, 5, time);

                int result = prepared.executeUpdate();

                if (result != 1)
                {
                    throw new SqlExecutionException("Insertion of document log failed (" + result +
                            " records updated, doc ID = " + docId + ").");
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Links a local document to its remote counterpart and timestamp under a fresh counter id.
    @Override
    public void writeOfflineDocumentInfo(long localDocId, long remoteDocId, Date remoteTimestamp)
            throws SeriousStorageException, NotAllowedException
    {
        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("insert into " + getDatabasePrefix() + "MXCSOFFLINEDOCUMENTS " +
                            " (OFDIDENT, " +
                            " OFDLOCALIDENT, " +
                            " OFDREMOTEIDENT, " +
                            " OFDTIMESTAMP) " +
                            "  values (?, ?, ?, ?) ");
            try
            {
                prepared.setLong(1, getNewUniqueResourceId());
                prepared.setLong(2, localDocId);
                prepared.setLong(3, remoteDocId);
                setDateParameter(prepared, 4, remoteTimestamp);

                int result = prepared.executeUpdate();

                if (result != 1)
                {
                    throw new SqlExecutionException("Insertion of offline document info failed (" +
                            result + " records updated, doc ID = " + localDocId + ").");
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Deletes a document's log entries but keeps the listed operation types. No types deletes all
    // entries, one type uses <>, and several use NOT IN with one placeholder each. For 3 and 5 the
    // SQL ends with not OFFOPERATION in (?,?), with 3 and 5 bound at positions 2 and 3. Zero
    // deleted rows raises DocumentNotFoundException.
    @Override
    public void deleteDocumentLog(long docId, int[] exceptOperations)
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
    {
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ");
            sql.append(getDatabasePrefix());
            sql.append("MXCSOFFLINELOG ");
            sql.append("  where OFFDOCIDENT = ? ");
            if (exceptOperations.length > 0)
            {
                if (exceptOperations.length == 1)
                {
                    sql.append(" and OFFOPERATION <> ?");
                }
                else
                {
                    sql.append(" and not OFFOPERATION in (");
                    for (int i = 0; i < exceptOperations.length; i++)
                    {
                        if (i > 0)
                        {
                            sql.append(",");
                        }
                        sql.append("?");
                    }
                    sql.append(")");
                }
            }
            try (PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString()))
            {
                prepared.setLong(1, docId);
                for (int i = 0; i < exceptOperations.length; i++)
                {
                    prepared.setInt(i + 2, exceptOperations[i]);
                }

                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new DocumentNotFoundException("Document with ID " + docId + " was not found.");
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Deletes only entries of exactly this operation type; finding none is an error.
    @Override
    public void deleteDocumentLog(long docId, int operationType)
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
    {
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ");
            sql.append(getDatabasePrefix());
            sql.append("MXCSOFFLINELOG ");
            sql.append("  where OFFDOCIDENT = ? ");

            sql.append(" and OFFOPERATION = ?");
            try (PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString()))
            {
                prepared.setLong(1, docId);
                prepared.setInt(2, operationType);

                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new DocumentNotFoundException("Document with ID " + docId +
                            " and state " +operationType+" was not found.");
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Matches by remote id, so every local row linked to that remote document gets the new
    // timestamp; finding none is an error.
    @Override
    public void updateOfflineDocumentInfo(long remoteDocId, Date remoteTimestamp)
            throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
    {
        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("update " + getDatabasePrefix() +
                            "MXCSOFFLINEDOCUMENTS " +
                            "set OFDTIMESTAMP = ? " +
                            "  where OFDREMOTEIDENT = ? ");
            try
            {
                setDateParameter(prepared, 1, remoteTimestamp);
                prepared.setLong(2, remoteDocId);

                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new DocumentNotFoundException("Document with ID " + remoteDocId + " was not found.");
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    @Override
    public void deleteOfflineDocumentInfo(long localDocId) throws SeriousStorageException, NotAllowedException, DocumentNotFoundException
    {
        // Clears all log entries of the local document before removing its link row.
        deleteDocumentLog(localDocId, new int[0]);
        try
        {
            PreparedStatement prepared =
                    getJDBConnection().prepareStatement("delete from " + getDatabasePrefix() +
                            "MXCSOFFLINEDOCUMENTS " +
                            " where OFDLOCALIDENT = ? ");
            try
            {
                prepared.setLong(1, localDocId);
                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new DocumentNotFoundException("Document with ID " + localDocId + " was not found.");
                }
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Stores layout and context content under one new print id, plus a DOCUMENT_PRINTED log entry,
    // in a single transaction committed only if all three writes succeed. The location is written
    // into the log's user column.
    @Override
    public long writeOfflinePrint(PrintedDocumentContent layoutContent, PrintedDocumentContent contextContent,
            String location, Date time)
            throws NotAllowedException, SeriousStorageException
    {
        long printId = -1;
        boolean commit = false;
        try
        {
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);

            printId = getNewUniqueResourceId();

            storeOfflinePrint(printId, layoutContent);
            storeOfflinePrint(printId, contextContent);
            writeDocumentLog(printId, DocumentLogEntry.OperationType.DOCUMENT_PRINTED, location, time);

            commit = true;
        }
        catch (IOException ioe)
        {
            throw new SqlExecutionException("Document print writting failed.", ioe);
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
            // If the handler returns, the finally block closes the transaction without commit, and
            // the id, possibly -1, is returned.
            return printId;
        }
        finally
        {
            closeTransaction(commit);
        }
        return printId;
    }

    @Override
    public void deleteOfflinePrint(long printId)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        // Blob rows go first; if there are none, DocumentNotFoundException stops the call before
        // the log is touched.
        deleteOfflinePrintData(printId);
        deleteDocumentLog(printId, new int[0]);
    }

    protected void deleteOfflinePrintData(long printId)
            throws DocumentNotFoundException, NotAllowedException, SeriousStorageException
    {
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ");
            sql.append(getDatabasePrefix());
            sql.append("MXCSOFFLINEPRINTBLOBS ");
            sql.append("  where PBLBIDENT = ? ");
            try (PreparedStatement prepared = getJDBConnection().prepareStatement(sql.toString()))
            {
                prepared.setLong(1, printId);

                int result = prepared.executeUpdate();

                if (result <= 0)
                {
                    throw new DocumentNotFoundException("Document offline print with ID " + printId + " was not found.");
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
    }

    // Same pattern as storeContent: compressed stream, ZIP marker, subclass insert, and the stream
    // closed afterwards. Layout and context rows share printId.
    protected void storeOfflinePrint(long printId, PrintedDocumentContent content)
            throws IOException, SQLException, SeriousStorageException
    {
        String documentName = content.getDocumentName();
        String description = content.getDescription();
        String destination = content.getDestination();
        DocumentContentType type = content.getType();
        InputStream input;

        try
        {
            input = content.getCompressedDataStream();
        }
        catch (Content.ContentCompressionException cce)
        {
            throw cce.unwind();
        }

        try
        {
            storeOfflinePrintDBSpecific(printId, destination, documentName, description,
                    type.getTypeValue(), Compression.ZIP, input);
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
        }
    }

    protected abstract void storeOfflinePrintDBSpecific(long printId, String destination, String documentName,
            String description, int typeValue, Compression compress, InputStream input)
                throws SeriousStorageException, SQLException, IOException;


    @Override
    public void storeDocumentPropertyValueDescriptor(String propertyName, String propertyValue,
            String description, Locale locale) throws SeriousStorageException
    {
        // Wraps a single value description into a one-element list.
        PropertyDescriptor pDescriptor = new PropertyDescriptor(propertyValue, description, locale);
        List<PropertyDescriptor> list = new ArrayList<>(1);
        list.add(pDescriptor);
        storeDocumentPropertyValueDescriptors(propertyName, locale, list);
    }


    @Override
    public void storeDocumentPropertyValueDescriptors(String propertyName, Locale locale,
            PropertyDescriptor[] descriptors) throws SeriousStorageException
    {
        storeDocumentPropertyValueDescriptors(propertyName, locale, Arrays.asList(descriptors));
    }


    // Writes only descriptors whose description is new or changed compared with what is stored.
    // Both the previous and the new set hold only entries that have a description. If the sets
    // differ and the new set is not empty, the stored ones are subtracted and the rest is updated
    // in place, then inserted where no row existed. An empty new set changes nothing.
    @Override
    public void storeDocumentPropertyValueDescriptors(String propertyName, Locale locale,
            List<PropertyDescriptor> descriptors) throws SeriousStorageException
    {
        Iterator<PropertyDescriptor> previous =
                getDocumentPropertyValueDescriptors(propertyName, locale, false);

        HashSet<PropertyDescriptor> previousValues = new HashSet<>();

        while (previous.hasNext())
        {
            PropertyDescriptor pValue = previous.next();
            if (pValue.hasDescription())
            {
                previousValues.add(pValue);
            }
        }

        HashSet<PropertyDescriptor> currentValues = new LinkedHashSet<>();
        HashSet<String> duplicates = new HashSet<>();

        for (PropertyDescriptor pValue : descriptors)
        {
            // A repeated property value is dropped unless that exact descriptor is already stored;
            // then it is kept and removed later by the subtraction. The LinkedHashSet keeps input
            // order.
            if (duplicates.contains(pValue.getPropertyValue()) && !previousValues.contains(pValue))
            {
                continue;
            }
            duplicates.add(pValue.getPropertyValue());
            if (pValue.hasDescription())
            {
                currentValues.add(pValue);
            }
        }

        if (!previousValues.equals(currentValues) && !currentValues.isEmpty())
        {
            descriptors = new ArrayList<>();
            descriptors.addAll(currentValues);
            descriptors.removeAll(previousValues);
            if (descriptors.isEmpty()) {
                return;
            }

            try
            {
                propertyName = PropertyListFilter.normalizePropertyKey(propertyName);

                String localeID = getLocaleID(locale);
                String prefix = getDatabasePrefix();

                startTransaction(TransactionIsolationLevel.COMMITTED_READ);
                List<PropertyDescriptor> missingDesc = new ArrayList<>();

                try
                {
                    for (PropertyDescriptor desc : descriptors)
                    {
                        PreparedStatement update = getJDBConnection().prepareStatement(
                                "update " + prefix + "MXCSDOCUMENTPROPDESCRIPTORS " +
                                "set DCPPDSDESCRIPTION = ? " +
                                " where DCPPDSNAME = ? and DCPPDSLOCALE = ? and " +
                                " DCPPDSVALUE = ?");
                        try
                        {
                            update.setString(2, propertyName);
                            update.setString(3, localeID);
                            String propertyValue = desc.getPropertyValue();
                            // Empty values are stored as a single space, so the update and the
                            // insert below address the same row for them.
                            update.setString(4, (isEmpty(propertyValue)) ? " " : propertyValue);
                            setStringParameter(update, 1, desc.getValueDescription());
                            // If no row was updated and the description is non-empty, the
                            // descriptor is marked for insertion; an empty description that
                            // matches nothing is just skipped.
                            if (update.executeUpdate() == 0 && !StringUtilities.isEmpty(desc.getValueDescription()))
                            {
                                missingDesc.add(desc);
                            }
                        }
                        finally
                        {
                            update.close();
                        }
                    }
                }
                finally
                {
                    // The update transaction is committed even if one update failed, so earlier
                    // updates are kept.
                    commitTransaction();
                }

                if (!missingDesc.isEmpty())
                {
                    // Inserts run after that commit. Repeats within the batch are caught by the
                    // name, locale and value key, and a duplicate reported by the database is
                    // logged and ignored.
                    PreparedStatement insert =
                            getJDBConnection().prepareStatement("insert into " + prefix + "MXCSDOCUMENTPROPDESCRIPTORS" +
                                    "(DCPPDSNAME, DCPPDSLOCALE, DCPPDSVALUE, DCPPDSDESCRIPTION) " +
                                    "values (?, ?, ?, ?)");
                    try
                    {
                        String key = propertyName + "\t" + localeID;
                        insert.setString(1, propertyName);
                        insert.setString(2, localeID);
                        HashSet<String> inserted = new HashSet<>();

                        for (PropertyDescriptor desc : missingDesc)
                        {
                            String propertyValue = desc.getPropertyValue();
                            if (isEmpty(propertyValue))
                            {
                                propertyValue = " ";
                            }
                            String keyValue = key + "\t" + propertyValue;
                            if (inserted.contains(keyValue))
                            {
                                Debug.message(
                                        "Found a duplicate value when updating property value descriptions " + keyValue,
                                        3);
                                continue;
                            }
                            inserted.add(keyValue);
                            insert.setString(3, propertyValue);
                            setStringParameter(insert, 4, desc.getValueDescription());
                            try
                            {
                                insert.executeUpdate();
                            }
                            catch (SQLException sqe)
                            {
                                if (isRecordAlreadyExistsException(sqe))
                                {
                                    Debug.message("Record already exists reported by database. Ignoring. '"
                                                    + propertyName + "','" + localeID + "','" + propertyValue + "' '",
                                            3);
                                }
                                else
                                {
                                    handleSeriousSQLException(sqe);
                                }
                            }
                        }
                    }
                    finally
                    {
                        insert.close();
                    }
                }
            }
            catch (SQLException sqle)
            {
                handleSeriousSQLException(sqle);
            }
        }
    }


    // Walks the path from the root (parent -1), looking up each element and creating missing ones
    // with rights from the provider for the parent. Returns one id per level: for a\b with a
    // present and b missing, the ids of a and of the new b. If a creation fails with a duplicate,
    // the element is looked up again and counted as created. errorIfExists fails only when no
    // element was created.
    @Override
    public long[] createFolderPath(FolderName folder, FolderRightsProvider rightsProvider, boolean errorIfExists)
            throws SeriousStorageException, NotAllowedException
    {
        final String[] pathElements = folder.getPathElements();
        long iParent = -1;
        boolean created = false;
        long[] result = new long[pathElements.length];

        for (int i = 0; i < pathElements.length; i++)
        {
            long iFldr;

            try
            {
                iFldr = getFolderId(iParent, pathElements[i]);
            }
            catch (FolderNotFoundException fnfe)
            {
                try
                {
                    final DocumentFolderInfo folderInfo = createFolder(iParent, pathElements[i], 0, "",
                            rightsProvider == null ? null :  rightsProvider.getFolderRights(iParent));
                    created = true;
                    iFldr = folderInfo.getFolderId();

                    // For system folder paths, each creation also bumps its parent's folder
                    // version.
                    if (folder.isSystemFolder())
                    {
                        increaseFolderVersion(iParent);
                    }
                }
                catch (RecordAlreadyExistsException raee)
                {
                    // Folder has been created in the meantime
                    try
                    {
                        iFldr = getFolderId(iParent, pathElements[i]);
                        created = true;
                    }
                    catch (FolderNotFoundException e)
                    {
                        throw new NotAllowedException("Folder already exists, folder " + folder, raee);
                    }
                }
            }
            result[i] = iFldr;
            iParent = iFldr;
        }
        if (errorIfExists && !created)
        {
            throw new NotAllowedException("Folder already exists, folder " + folder);
        }
        return result;
    }


    // Returns the next free sequence for a document's printout records. max() over no rows still
    // yields one row holding NULL, which getLong reads as 0, so the first record gets 1.
    private long getNextPrintoutInfoSequence(long documentId) throws SeriousStorageException
    {
        String query = "select max(PIFSequence) from " +
                getDatabasePrefix() + "MXCSDOCPRINTINFO INFO where (Info.PIFDocIdent = ?)";

        try (PreparedStatement prepared = getJDBConnection().prepareStatement(query))
        {
            prepared.setLong(1, documentId);

            try (ResultSet resultSet = prepared.executeQuery()) {
                if (resultSet.next()) {
                    long sequence = resultSet.getLong(1);
                    return sequence + 1;
                } else {
                    return 0;
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
            return 0;
        }
    }

    @Override
    public void writePrintoutInfo(PrintoutInfo info) throws SeriousStorageException
    {
        // The document id is taken from info itself.
        writePrintoutInfo(info.getDocumentId(), info);
    }


    // Writes the main record in its own committed transaction, then the key-value pairs in a
    // second one, numbered 0 to count-1 under the main sequence: three pairs get PIKSequence 0, 1
    // and 2. A failure among the pairs does not undo the main record.
    @Override
    public void writePrintoutInfo(long documentId, PrintoutInfo info) throws SeriousStorageException
    {
        long sequence = writePrintoutInfoMainRecord(documentId, info);

        final int cnt = info.count();

        String query = "insert into " +
                getDatabasePrefix() + "MXCSDOCPRINTINFOKEYS(" +
                    "PIKDocIdent, PIKPIFSequence, PIKSequence, PIKKey, PIKValue)" +
                "values(?,?,?,?,?)";

        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        try
        {
            try (PreparedStatement prepared = getJDBConnection().prepareStatement(query)) {
                for (int i = 0; i < cnt; i++)
                {
                    PrintoutInfo.KeyValue v = info.get(i);

                    prepared.setLong(1, documentId);
                    prepared.setLong(2, sequence);
                    prepared.setLong(3, i);
                    prepared.setString(4, v.getKey());
                    prepared.setString(5, v.getValue());

                    prepared.executeUpdate();
                }
            }
            commit = true;
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }
    }

    // Inserts the main record and retries for as long as errors are duplicate keys or deadlocks.
    // Each attempt recomputes the sequence in a fresh transaction. A failed attempt closes it
    // without commit, waits at random and tries again. The chosen sequence is also stored in info.
    @SuppressFBWarnings("SECPR")
    private long writePrintoutInfoMainRecord(long documentId, PrintoutInfo info)
            throws SeriousStorageException
    {
        String query = "insert into " +
                getDatabasePrefix() + "MXCSDOCPRINTINFO(" +
                    "PIFDocIdent, PIFSequence, PIFDestination, PIFUserGUID, PIFTimestamp)" +
                    "values(?,?,?,?,?)";
        for (;;)
        {
            startTransaction(TransactionIsolationLevel.COMMITTED_READ);
            long sequence = getNextPrintoutInfoSequence(documentId);

            try
            {
                try (PreparedStatement prepared = getJDBConnection().prepareStatement(query)) {
                    prepared.setLong(1, documentId);
                    prepared.setLong(2, sequence);
                    prepared.setString(3, info.getDestination());
                    prepared.setString(4, info.getUserGuid());
                    setDateParameter(prepared, 5, info.getTimestamp());

                    prepared.executeUpdate();
                }
                closeTransaction(true);
                info.setSequence(sequence);
                return sequence;
            }
            catch (SQLException sqle)
            {
                closeTransaction(false);
                if (isRecordAlreadyExistsException(sqle) || checkDeadlockException(sqle))
                {
                    double rnd = Math.random();

                    try
                    {
                        // A deadlock has already paused in checkDeadlockException; this adds a
                        // further random wait below 300 ms in both cases.
                        Thread.sleep((long)(300. * rnd));
                    }
                    catch (InterruptedException iex)
                    {
                        // nothing to do
                    }
                    continue;
                }
                handleSeriousSQLException(sqle);
            }
        }
    }


    // Eraser names are uppercased before each lookup and write, so names differing only in case
    // address the same eraser. Returns the updated row count, or 0 if no eraser has that name, in
    // which case the transaction closes without commit.
    @Override
    public int updateEraserNextScheduleDate(String eraserName, Date nextScheduleDate) throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        eraserName = eraserName.toUpperCase();

        try
        {
            EraserInfo info = getEraserByName(eraserName);
            if (info == null)
            {
                return 0;
            }

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSERASER " +
                        "  set ERSCHEDULEDATE = ? where ERIDENT = ? "
                    );

            try
            {
                setDateParameter(prepared, 1, nextScheduleDate);
                prepared.setLong(2, info.getId());

                int res = prepared.executeUpdate();

                commit = true;
                return res;
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }

        return 0;
    }


    // Inserts a waiting eraser with a new id. A duplicate name is not an error: the method returns
    // 0 and commits nothing.
    @Override
    public int insertNewEraser(String eraserName) throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        eraserName = eraserName.toUpperCase();

        try
        {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "insert into " + getDatabasePrefix() + "MXCSERASER" +
                        "(ERIDENT, ERNAME, ERSTATE) " +
                        "values(?, ?, " + ERASER_STATE_WAITING + ")"
                    );
            try
            {
                prepared.setLong(1, generateNewEraserId());
                prepared.setString(2, eraserName);

                int res = prepared.executeUpdate();

                commit = true;
                return res;
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            if (!isRecordAlreadyExistsException(sqle))
            {
                handleSeriousSQLException(sqle);
            }
        }
        finally
        {
            closeTransaction(commit);
        }

        return 0;
    }

    // The ERSTATE <> ? condition means a row is updated only when the state actually changes. A
    // result of 0 says the eraser already had that state or is unknown.
    @Override
    public int updateEraserState(String eraserName, int state) throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        eraserName = eraserName.toUpperCase();

        try
        {
            EraserInfo info = getEraserByName(eraserName);
            if (info == null)
            {
                return 0;
            }

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSERASER " +
                    "  set ERSTATE = ? where ERIDENT = ? and ERSTATE <> ?"
                    );

            try
            {
                prepared.setInt(1, state);
                prepared.setLong(2, info.getId());
                prepared.setInt(3, state);

                int res = prepared.executeUpdate();

                commit = true;
                return res;
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }

        return 0;
    }


    // Stores the alive timestamp and returns the row count, or 0 for an unknown name.
    @Override
    public int updateEraserAliveTimestamp(String eraserName, Date timestamp) throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        eraserName = eraserName.toUpperCase();

        try
        {
            EraserInfo info = getEraserByName(eraserName);
            if (info == null)
            {
                return 0;
            }

            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "update " + getDatabasePrefix() + "MXCSERASER " +
                        "  set ERALIVETIMESTAMP = ? where ERIDENT = ? "
                    );

            try
            {
                setDateParameter(prepared, 1, timestamp);
                prepared.setLong(2, info.getId());

                int res = prepared.executeUpdate();

                commit = true;
                return res;
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }

        return 0;
    }


    // Deletes by id and returns the count, which is 0 when nothing matched.
    @Override
    public int removeEraser(long eraserId) throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        try
        {
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                    "delete from " + getDatabasePrefix() + "MXCSERASER " +
                        "where ERIDENT = ?"
                    );

            try
            {
                prepared.setLong(1, eraserId);

                int res = prepared.executeUpdate();

                commit = true;
                return res;
            }
            finally
            {
                prepared.close();
            }
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }

        return 0;
    }



    @Override
    public void writeDocumentTitleTranslation(long documentId, Locale locale, String title, String description)
            throws SeriousStorageException
    {
        // Converts the locale to the stored locale id.
        writeDocumentTitleTranslation(documentId, getLocaleID(locale),  title, description);
    }

    // Replaces the title translation of one document and locale. The old row is deleted, and a new
    // one is inserted if title or description is given, so passing both as null just removes it.
    // Both steps share one transaction.
    @Override
    public void writeDocumentTitleTranslation(long documentId, String localeId, String title, String description)
            throws SeriousStorageException
    {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        boolean commit = false;

        try
        {
            Connection conn = getJDBConnection();
            try (PreparedStatement deleteStmt = this.mStatementFactory.setupDeleteI18N(conn, getDatabasePrefix(),
                    documentId, localeId))
            {
                deleteStmt.executeUpdate();
            }
            if (title != null || description != null)
            {
                try (PreparedStatement insertStmt = this.mStatementFactory.setupInsertI18N(conn, getDatabasePrefix(),
                        documentId, localeId, title, description))
                {
                    insertStmt.executeUpdate();
                }
            }
            commit = true;
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }
    }


    // Inserts a new state when id is null and returns the generated key as a string; otherwise
    // updates the row with that numeric id. Insert binds STATE at 1 and RESULT_DATA at 2. Update
    // binds STATE at 1, RESULT_DATA at 2 when given, and the id at 3, or at 2 without result data.
    // A null resultData leaves the stored result unchanged on update.
    @Override
    public String setSynchronizationState(String id, String state, String resultData) throws StorageException
    {
        String sql;
        if (id == null)
        {
            sql = "insert into " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE (STATE"
                    + (resultData != null ? ", RESULT_DATA) values (?, ?)" : ") values (?)");
        }
        else
        {
            sql = "update " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE set STATE = ?"
                    + (resultData != null ? ", RESULT_DATA = ? " : " ") + "where ID = ?";
        }
        boolean commit = false;
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        try (PreparedStatement pstmt = getJDBConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            pstmt.setString(1, state);
            if (id != null)
            {
                // A non-numeric id fails in Integer.parseInt with NumberFormatException before
                // execution.
                pstmt.setInt(resultData != null ? 3 : 2, Integer.parseInt(id));
            }
            if (resultData != null)
            {
                pstmt.setString(2, resultData);
            }
            int affectedRows = pstmt.executeUpdate();
            // StorageException is not an SQLException, so it leaves the method directly, and the
            // finally block closes the transaction without commit.
            if (affectedRows <= 0)
            {
                throw new StorageException("No rows affected");
            }
            if (id == null)
            {
                try (ResultSet generatedKeys = pstmt.getGeneratedKeys())
                {
                    if (generatedKeys.next())
                    {
                        id = generatedKeys.getString(1);
                    }
                }
            }
            commit = true;
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }
        return id;
    }

    @Override
    public String setSynchronizationState(String id, String state) throws StorageException
    {
        return setSynchronizationState(id, state, null);
    }

    // Reads one state by numeric id. No row, or an SQL error the handler does not raise, ends in
    // NotFoundException.
    @Override
    public SynchronizationState getSynchronizationState(String id)
            throws SeriousStorageException, NotAllowedException, NotFoundException
    {
        String sql = "select ID, STATE, RESULT_DATA from " + getDatabasePrefix() +
                "MXCS_SYNCHRONIZATION_STATE where ID = ?";
        try (PreparedStatement pstmt = getJDBConnection().prepareStatement(sql))
        {
            pstmt.setInt(1, Integer.parseInt(id));
            try (ResultSet rs = pstmt.executeQuery())
            {
                if (rs.next())
                {
                    return new SynchronizationState(rs.getString(1),
                            rs.getString(2), rs.getString(3));
                }
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
        throw new NotFoundException("Synchronization state with id " + id + " not found");
    }

    // Deleting an unknown id raises StorageException and commits nothing.
    @Override
    public void deleteSynchronizationState(String id) throws StorageException
    {
        String sql = "delete from " + getDatabasePrefix() + "MXCS_SYNCHRONIZATION_STATE where ID = ?";
        boolean commit = false;
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        try (PreparedStatement pstmt = getJDBConnection().prepareStatement(sql))
        {
            pstmt.setInt(1, Integer.parseInt(id));
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows <= 0)
            {
                throw new StorageException("No rows affected");
            }
            commit = true;
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
        finally
        {
            closeTransaction(commit);
        }
    }



    // Creates and fills a temporary table holding the values and returns its name. The same
    // iterator goes to getTemporaryTableName and then to fillTemporaryTable, so values the first
    // one consumes are missing from the table. A null create statement skips creation, since
    // executeSQLCommand ignores null.
    protected String prepareTemporaryTable(Iterator<Long> values) throws SeriousStorageException
    {
        String tableName = getTemporaryTableName(values);

        try
        {
            String createStatement = getTemporaryTableCreateStatement(tableName);
            executeSQLCommand(createStatement);

            fillTemporaryTable(tableName, values);

            return tableName;
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
            return null;
        }
    }

    // Runs one statement; null is a no-op, so a subclass can skip a step by returning null SQL.
    protected void executeSQLCommand(String sql) throws SeriousStorageException
    {
        if (sql == null)
        {
            return;
        }
        try (PreparedStatement prepared = getJDBConnection().prepareStatement(sql))
        {
            prepared.execute();
        }
        catch (SQLException sqle)
        {
            handleSeriousSQLException(sqle);
        }
    }

    protected abstract String getTemporaryTableName(Iterator<Long> values);

    protected abstract String getTemporaryTableCreateStatement(String tableName);

    protected abstract void disposeTemporaryTable(String tableName) throws SeriousStorageException, SQLException;

    protected abstract void fillTemporaryTable(String tableName, Iterator<Long> values)
            throws SeriousStorageException, SQLException;

    // Insert helper for databases that accept several rows in one VALUES list. 300 values become
    // three inserts of 128, 128 and 44 rows, and an empty iterator issues none.
    protected void fillTemporaryTableMultiRow(String tableName, Iterator<Long> values)
            throws SeriousStorageException, SQLException
    {
        AssembledQuery query = new AssembledQuery();

        while (values.hasNext())
        {
            query.clear();
            query.addQueryPart("insert into ");
            query.addQueryPart(tableName);
            query.addQueryPart("(VALUE) values ");
            for (int index = 0; index < MULTI_INSERT_CHUNK_LIMIT && values.hasNext(); index++)
            {
                if (index > 0)
                {
                    query.addQueryPart(",");
                }
                query.addQueryPart("(?)", values.next());
            }
            try (PreparedStatement prepared = query.getPreparedStatement(getJDBConnection()))
            {
                prepared.execute();
            }
        }
    }

    // Lists versions changed before the cutoff, newest first within each resource;
    // deleteOldResourceVersions relies on that order.
    protected String selectOldResourceVersionsSQL()
    {
        return "select r.resident,v.rsvrversion,r.resactiveversion from " +
               getDatabasePrefix() + "mxcsresource r join " +
                       getDatabasePrefix() + "mxcsresourceversions v on (r.resident = v.rsvrident) " +
            "where rsvrchangeddate < ? order by r.resident, v.rsvrchangeddate desc";
    }

    // Deletes old non-active resource versions. It scans versions changed more than
    // deleteOlderDays before server time. For each resource the first, newest row is kept, and
    // later rows are deleted unless they are the active version. Example: old versions 5, 4 and 3
    // with 4 active keep 5 and 4 and delete 3.
    @Override
    public void deleteOldResourceVersions(int deleteOlderDays)
            throws NotAllowedException, SeriousStorageException
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getServerTime());
        cal.add(Calendar.DAY_OF_MONTH, -deleteOlderDays);

        // select old versions
        PreparedStatement preparedVersions = null;

        try
        {
            preparedVersions = getJDBConnection().prepareStatement(selectOldResourceVersionsSQL());

            setDateParameter(preparedVersions, 1, cal.getTime());

            ResultSet resultSetVersions = preparedVersions.executeQuery();

            int numOfVersionsDeleted = 0;
            List<Long> idsToDelete = new ArrayList<>();
            while (resultSetVersions != null && resultSetVersions.next())
            {
                Long id = resultSetVersions.getLong(1);

                // The first row of each resource only records its id; idsToDelete holds the
                // resources already seen, and looking one up is linear in their number.
                if (!idsToDelete.contains(id))
                {
                    idsToDelete.add(id);
                    continue;
                }
                long activeVersion = resultSetVersions.getLong(3);
                long currentVersion = resultSetVersions.getLong(2);

                if(activeVersion != currentVersion)
                {
                    // Each deletion runs in its own transaction, committed even after a failure;
                    // the exception is only reported, so the scan goes on. Null rights skip the
                    // permission check in deleteVersions.
                    startTransaction(TransactionIsolationLevel.COMMITTED_READ);
                    try
                    {
                        deleteDocumentVersion(id, currentVersion, null);
                        numOfVersionsDeleted++;
                    }
                    catch (Exception ex)
                    {
                        Debug.reportException(ex.getMessage(), ex);
                    }
                    finally
                    {
                        commitTransaction();
                    }
                }
            }

            if (resultSetVersions != null)
            {
                log(4, String.format("Deleted %d non-active resource versions older than %s.",
                        numOfVersionsDeleted, new SimpleDateFormat().format(cal.getTime())));
            }
        }
        catch (SQLException sqle)
        {
            handleSQLExceptionCarefully(sqle);
        }
        finally
        {
            try
            {
                if (preparedVersions != null)
                {
                    preparedVersions.close();
                }
            }
            catch (SQLException sqle) {
                handleSQLExceptionCarefully(sqle);
            }
        }
    }


    // Cache of folder infos keyed by folder id, with fixed sizing passed to Cache.
    private static final class FolderInfoCache extends Cache<Long, DocumentFolderInfo>
    {
        FolderInfoCache()
        {
            super(64, 0.75f, 24 * 1024, 1);
        }
    }
}

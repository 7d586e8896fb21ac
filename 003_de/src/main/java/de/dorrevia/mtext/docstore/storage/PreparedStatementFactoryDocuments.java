/*
 * Builds the JDBC statements and query fragments that read and write documents, their versions,
 * content blobs, name/value properties and per-locale titles and descriptions, in tables whose
 * names start with a caller-supplied database prefix. Each setup method prepares a statement on
 * the given connection, binds what it can and returns it unexecuted. The methods that bind inside
 * a try block close the statement and rethrow if binding fails. fillHeader and fillVersion copy a
 * result row back into a DocumentHeader or DocumentVersion. The document row repeats the active
 * version's charset, changer, change date, password, DOCSGNCOUNT, hash and state, and the
 * active-version update statements refresh these columns.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentLockingMode;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PropertyListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Prepared statements for documents, their versions, contents, properties and
 * localized titles and descriptions.
 */
@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public class PreparedStatementFactoryDocuments extends PreparedStatementFactoryBase {

    // Column list for document-list queries. Every column is qualified with the alias DOC, so it
    // fits only a query that names MXCSDOCUMENT as DOC, as buildDocumentsQuery does. Unlike
    // setupReadHeader, it also selects DOCIDENT, so each listed row carries its own id.
    private static final String HEADER_FIELDS = "  DOC.DOCIDENT,   DOC.DOCTYPE,   DOC.DOCFOLDER,   DOC.DOCNAME,   DOC.DOCACTIVEVERSION,   DOC.DOCLASTVERSION,   DOC.DOCCHARSET,   DOC.DOCCREATORGUID,   DOC.DOCCREATEDDATE,   DOC.DOCDESCRIPTION,   DOC.DOCCHANGERGUID,   DOC.DOCCHANGEDDATE,   DOC.DOCPASSWORD,   DOC.DOCLOCKEDBYGUID,   DOC.DOCLOCKEDUSERGUID,   DOC.DOCLOCKTYPE,   DOC.DOCLOCKEDDATE,   DOC.DOCPRINTEDBYGUID,   DOC.DOCPRINTEDDATE,   DOC.DOCUSEVERSIONS,   DOC.DOCSGNCOUNT,   DOC.DOCTITLE,   DOC.DOCCONTENTHASH,  DOC.DOCSTATE,  DOC.DOCMETASTATE,  DOC.DOCMETAASSIGNEE ";

    // Same columns as HEADER_FIELDS plus I18N.I18NTITLE and I18N.I18NDESCRIPTION. These exist only
    // when the query joins the per-locale table under the alias I18N, and buildDocumentsQuery adds
    // that join exactly when its locale is non-null. fillHeader with localized set to true reads
    // these two extra columns.
    private static final String LOCALIZED_HEADER_FIELDS = "  DOC.DOCIDENT,   DOC.DOCTYPE,   DOC.DOCFOLDER,   DOC.DOCNAME,   DOC.DOCACTIVEVERSION,   DOC.DOCLASTVERSION,   DOC.DOCCHARSET,   DOC.DOCCREATORGUID,   DOC.DOCCREATEDDATE,   DOC.DOCDESCRIPTION,   DOC.DOCCHANGERGUID,   DOC.DOCCHANGEDDATE,   DOC.DOCPASSWORD,   DOC.DOCLOCKEDBYGUID,   DOC.DOCLOCKEDUSERGUID,   DOC.DOCLOCKTYPE,   DOC.DOCLOCKEDDATE,   DOC.DOCPRINTEDBYGUID,   DOC.DOCPRINTEDDATE,   DOC.DOCUSEVERSIONS,   DOC.DOCSGNCOUNT,   DOC.DOCTITLE,   DOC.DOCCONTENTHASH,  DOC.DOCSTATE,  DOC.DOCMETASTATE,  DOC.DOCMETAASSIGNEE , I18N.I18NTITLE, I18N.I18NDESCRIPTION ";

    // Protected, so instances are created only from this package or by a subclass.
    protected PreparedStatementFactoryDocuments() {
    }

    // Prepares the insert of a new MXCSDOCUMENT row from the header and leaves execution to the
    // caller. The 25 placeholders follow the column list and are bound out of order: header fields
    // first, then the columns copied from the active version. Parameter 4 (DOCNAME) is never bound
    // here, so it must be set on the returned statement before it runs. DOCSTATE is not in the
    // column list, so this insert supplies no value for it.
    @Override
    protected PreparedStatement setupStoreHeader(Connection conn, String databasePrefix,
                                                 DocumentHeader header)
            throws SQLException, SeriousStorageException
    {
        PreparedStatement prepared = conn.prepareStatement(
                "insert into " + databasePrefix + "MXCSDOCUMENT " +
                        " (DOCIDENT, " +
                        "  DOCTYPE, " +
                        "  DOCFOLDER, " +
                        "  DOCNAME, " +
                        "  DOCACTIVEVERSION, " +
                        "  DOCLASTVERSION, " +
                        "  DOCCHARSET, " +
                        "  DOCCREATORGUID, " +
                        "  DOCCREATEDDATE, " +
                        "  DOCDESCRIPTION, " +
                        "  DOCCHANGERGUID, " +
                        "  DOCCHANGEDDATE, " +
                        "  DOCPASSWORD, " +
                        "  DOCLOCKEDBYGUID, " +
                        "  DOCLOCKEDUSERGUID, " +
                        "  DOCLOCKTYPE, " +
                        "  DOCLOCKEDDATE, " +
                        "  DOCPRINTEDBYGUID, " +
                        "  DOCPRINTEDDATE, " +
                        "  DOCUSEVERSIONS, " +
                        "  DOCSGNCOUNT, " +
                        "  DOCTITLE, " +
                        "  DOCCONTENTHASH, " +
                        "  DOCMETASTATE, " +
                        "  DOCMETAASSIGNEE" +
                        ") " +
                        "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        // The active version may be null. The branch below then writes SQL NULL for every column
        // that would come from it.
        DocumentVersion version = header.getActiveVersion();
        try
        {
            prepared.setLong(1, header.getDocumentId());
            // The enum's numeric type value is stored; fillHeader turns it back into a
            // DocumentType with DocumentType.getDocumentType.
            prepared.setInt(2, header.getDocumentType().getTypeValue());
            prepared.setLong(3, header.getFolderId());
            prepared.setLong(6, header.getLastVersionNumber());
            // User and date parameters are bound through the CommonDatabase helpers, the same ones
            // used for every GUID and date column in this class.
            CommonDatabase.setUserParameter(prepared, 8, header.getCreatedBy());
            CommonDatabase.setDateParameter(prepared, 9, header.getCreationDate());
            prepared.setString(10, header.getDescription());
            CommonDatabase.setUserParameter(prepared, 14, header.getLockedBy());
            CommonDatabase.setUserParameter(prepared, 15, header.getLockedByUser());
            prepared.setInt(16, header.getLockingMode().getModeValue());
            CommonDatabase.setDateParameter(prepared, 17, header.getLockDate());
            CommonDatabase.setUserParameter(prepared, 18, header.getPrintedBy());
            CommonDatabase.setDateParameter(prepared, 19, header.getPrintDate());
            // The ordinal of the Versioning constant is stored, and fillHeader maps it back with
            // Versioning.valueOf(int). Reordering that enum's constants would therefore change the
            // meaning of rows already stored.
            prepared.setInt(20, header.getUseVersions().ordinal());
            prepared.setInt(21, header.getSgnCount());
            prepared.setString(22, header.getTitle());
            // Null meta fields are bound with setNull and an explicit VARCHAR type instead of
            // passing null to setString.
            if (header.getMetaState() == null) {
                prepared.setNull(24, java.sql.Types.VARCHAR);
            } else {
                prepared.setString(24, header.getMetaState());
            }
            if (header.getMetaAssignee() == null) {
                prepared.setNull(25, java.sql.Types.VARCHAR);
            } else {
                prepared.setString(25, header.getMetaAssignee());
            }

            // Columns 5, 7, 11, 12, 13 and 23 mirror the active version on the document row. For
            // example, version 3 stores 3 in DOCACTIVEVERSION and its hash in DOCCONTENTHASH,
            // while DOCLASTVERSION (parameter 6) still comes from the header's last version
            // number.
            if (version != null) {
                prepared.setLong(5, version.getVersion());
                prepared.setString(7, version.getCharset());
                CommonDatabase.setUserParameter(prepared, 11, version.getChanger());
                CommonDatabase.setDateParameter(prepared, 12, version.getChangeDate());
                prepared.setString(13, version.getPassword());
                prepared.setString(23, version.getContentHash());
            } else {
                // setNull needs a SQL type for each column: NUMERIC for the version number, DATE
                // for the change date and VARCHAR for the charset, changer GUID, password and
                // hash.
                prepared.setNull(5, Types.NUMERIC);
                prepared.setNull(7, Types.VARCHAR);
                prepared.setNull(11, Types.VARCHAR);
                prepared.setNull(12, Types.DATE);
                prepared.setNull(13, Types.VARCHAR);
                prepared.setNull(23, Types.VARCHAR);
            }
            return prepared;
        }
        catch (SQLException e) {
            // On a binding failure the statement is closed before the exception is rethrown,
            // because the caller never receives it and so cannot close it.
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Selects one document row by DOCIDENT, which the caller binds as parameter 1. The column
    // names match what fillHeader reads when localized is false. DOCIDENT itself is not selected,
    // so fillHeader takes the id from the header it fills. No I18N columns are selected, so rows
    // from this statement must not be passed to fillHeader with localized set to true.
    @Override
    protected PreparedStatement setupReadHeader(Connection conn, String databasePrefix)
            throws SQLException
    {
        return conn.prepareStatement("select " +
                                     "  DOCTYPE, " +
                                     "  DOCFOLDER, " +
                                     "  DOCNAME, " +
                                     "  DOCACTIVEVERSION, " +
                                     "  DOCLASTVERSION, " +
                                     "  DOCCHARSET, " +
                                     "  DOCCREATORGUID, " +
                                     "  DOCCREATEDDATE, " +
                                     "  DOCDESCRIPTION, " +
                                     "  DOCCHANGERGUID, " +
                                     "  DOCCHANGEDDATE, " +
                                     "  DOCPASSWORD, " +
                                     "  DOCLOCKEDBYGUID, " +
                                     "  DOCLOCKEDUSERGUID, " +
                                     "  DOCLOCKTYPE, " +
                                     "  DOCLOCKEDDATE, " +
                                     "  DOCPRINTEDBYGUID, " +
                                     "  DOCPRINTEDDATE, " +
                                     "  DOCUSEVERSIONS, " +
                                     "  DOCSGNCOUNT, " +
                                     "  DOCTITLE, " +
                                     "  DOCCONTENTHASH, " +
                                     "  DOCSTATE, " +
                                     "  DOCMETASTATE, " +
                                     "  DOCMETAASSIGNEE " +
                                     "  from " + databasePrefix + "MXCSDOCUMENT " +
                                     "  where DOCIDENT = ? ");
    }

    // Copies one result row into the header and builds a new DocumentVersion as its active
    // version. The header's document id must already be set, because the version is created from
    // header.getDocumentId(); for example, id 42 with DOCACTIVEVERSION 7 yields version 7 of
    // document 42. Columns are read by name, so the select list may come from setupReadHeader or
    // from HEADER_FIELDS, as long as every column used below is present.
    @Override
    protected void fillHeader(DocumentHeader header, ResultSet result, boolean localized)
        throws SQLException, InvalidArgumentException, InvalidDocumentNameException,
               SeriousStorageException
    {
        header.setDocumentType(DocumentType.getDocumentType(result.getInt("DOCTYPE")));
        header.setFolderId(result.getLong("DOCFOLDER"));
        header.setDocumentName(CommonDatabase.readDocumentName(result, "DOCNAME"));
        DocumentVersion activeVersion =
                      new DocumentVersion(header.getDocumentId(),
                                          result.getLong("DOCACTIVEVERSION"));
        header.setLastVersionNumber(result.getLong("DOCLASTVERSION"));
        activeVersion.setCharset(result.getString("DOCCHARSET"));
        header.setCreatedBy(CommonDatabase.readUser(result, "DOCCREATORGUID"));
        header.setCreationDate(result.getTimestamp("DOCCREATEDDATE"));
        // With localized set, the result must contain the I18N columns from
        // LOCALIZED_HEADER_FIELDS. Both the I18N column and its DOC counterpart are handed to
        // extractLocalizedValue, which produces the value stored on the header.
        if (localized) {
            String description = LiteDocumentDatabase.
                    extractLocalizedValue(result, "I18NDESCRIPTION", "DOCDESCRIPTION");
            header.setDescription(description);
            String title = LiteDocumentDatabase.
                    extractLocalizedValue(result, "I18NTITLE", "DOCTITLE");
            header.setTitle(title);
        } else {
            header.setDescription(result.getString("DOCDESCRIPTION"));
            header.setTitle(result.getString("DOCTITLE"));
        }
        activeVersion.setChanger(CommonDatabase.readUser(result, "DOCCHANGERGUID"));
        activeVersion.setContentHash(result.getString("DOCCONTENTHASH"));
        activeVersion.setChangeDate(result.getTimestamp("DOCCHANGEDDATE"));
        activeVersion.setPassword(result.getString("DOCPASSWORD"));
        header.setLockedBy(CommonDatabase.readUser(result, "DOCLOCKEDBYGUID"));
        header.setLockedByUser(CommonDatabase.readUser(result, "DOCLOCKEDUSERGUID"));
        header.setLockingMode(DocumentLockingMode.getLockingMode(result.getInt("DOCLOCKTYPE")));
        header.setLockDate(result.getTimestamp("DOCLOCKEDDATE"));
        header.setPrintedBy(CommonDatabase.readUser(result, "DOCPRINTEDBYGUID"));
        header.setPrintDate(result.getTimestamp("DOCPRINTEDDATE"));
        // Inverse of the ordinal stored by setupStoreHeader and setupUpdateDocumentHeader; a
        // change to the Versioning constant order affects both directions.
        header.setUseVersions(DocumentHeader.Versioning.valueOf(result.getInt("DOCUSEVERSIONS")));
        header.setSgnCount(result.getInt("DOCSGNCOUNT"));
        // DOCSTATE is read once and set on both the header and the active version, so the two
        // agree after this method.
        int docState = result.getInt("DOCSTATE");
        header.setState(docState);
        activeVersion.setState(docState);
        header.setActiveVersion(activeVersion);
        header.setMetaState(result.getString("DOCMETASTATE"));
        header.setMetaAssignee(result.getString("DOCMETAASSIGNEE"));
    }

    // Reads the last version number recorded on the document row itself, whereas
    // setupReadLastVersionNumberDirect derives it from the versions table.
    @Override
    protected PreparedStatement setupReadLastVersionNumber(Connection conn, String databasePrefix,
                                                           long documentId)
            throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement("select DOCLASTVERSION" +
                                  "   from " + databasePrefix + "MXCSDOCUMENT" +
                                  "   where DOCIDENT = ? ");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Reads only DOCACTIVEVERSION for one document. A document id with no row yields an empty
    // result set, not a row holding NULL.
    @Override
    protected PreparedStatement setupReadActiveVersionNumber(Connection conn, String databasePrefix,
                                                             long documentId)
            throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement("select DOCACTIVEVERSION" +
                                  "   from " + databasePrefix + "MXCSDOCUMENT" +
                                  "   where DOCIDENT = ? ");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Computes the highest VERVERSION stored for the document in MXCSDOCUMENTVERSIONS, ignoring
    // DOCLASTVERSION. An aggregate without group by returns exactly one row, and its value is SQL
    // NULL when the document has no versions. With versions 1, 2 and 5 present, it returns 5.
    @Override
    protected PreparedStatement setupReadLastVersionNumberDirect(Connection conn,
                                                                 String databasePrefix,
                                                                 long documentId)
        throws SQLException
    {
        PreparedStatement prepared;

        prepared = conn.prepareStatement("select max(VERVERSION) " +
                                         "  from " + databasePrefix +
                                         "MXCSDOCUMENTVERSIONS where VERIDENT = ? ");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Prepares the insert of one row in MXCSDOCUMENTVERSIONS, keyed by VERIDENT (the document id)
    // and VERVERSION. The state is stored as the integer from getState().getIntState(), and
    // fillVersion passes that integer back to setState.
    @Override
    protected PreparedStatement setupStoreVersion(Connection conn, String databasePrefix,
                                                  DocumentVersion version)
            throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement("insert into " + databasePrefix + "MXCSDOCUMENTVERSIONS " +
                                  "   (VERIDENT, " +
                                  "    VERVERSION, " +
                                  "    VERDESCRIPTION, " +
                                  "    VERCHANGERGUID, " +
                                  "    VERCHANGEDDATE, " +
                                  "    VERPASSWORD, " +
                                  "    VERSGNCOUNT, " +
                                  "    VERCHARSET, " +
                                  "    VERCONTENTHASH, " +
                                  "   VERSTATE) " +
                                  "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
        try
        {
            prepared.setLong(1, version.getDocumentId());
            prepared.setLong(2, version.getVersion());
            prepared.setString(3, version.getDescription());
            CommonDatabase.setUserParameter(prepared, 4, version.getChanger());
            CommonDatabase.setDateParameter(prepared, 5, version.getChangeDate());
            prepared.setString(6, version.getPassword());
            prepared.setInt(7, version.getSgnCount());
            prepared.setString(8, version.getCharset());
            prepared.setString(9, version.getContentHash());
            prepared.setInt(10, version.getState().getIntState());
            return prepared;
        }
        catch (SQLException e) {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Prepares the insert of one content blob, keyed by document id, version and content type
    // value, with the compression flag of compress stored beside the data. The string
    // CommonDatabase returns for attemptNumber is placed in front of the prefixed table name. A
    // null input stores SQL NULL with blobType as its declared SQL type. Otherwise the stream is
    // bound with the length that input.available() reports at the moment of binding.
    @Override
    protected PreparedStatement setupStoreBlob(Connection conn, String databasePrefix,
                                               long documentId, long versionNum,
                                               int contentTypeValue,
                                               InputStream input,
                                               Compression compress,
                                               int attemptNumber,
                                               int blobType)
            throws SQLException, IOException
    {
        PreparedStatement prepared =
            conn.prepareStatement("insert into " +
                                  CommonDatabase.getEmptyString(attemptNumber) + databasePrefix +
                                  "MXCSDOCUMENTBLOBS " +
                                  "    (RBLBIDENT, " +
                                  "     RBLBVERSION, " +
                                  "     RBLBTYPE, " +
                                  "     RBLBCOMPRESSION, " +
                                  "     RBLBDATA) " +
                                  "  values (?, ?, ?, ?, ?) ");
        try
        {
            prepared.setLong(1, documentId);
            prepared.setLong(2, versionNum);
            prepared.setInt(3, contentTypeValue);
            prepared.setInt(4, compress.getFlag());
            if (input == null) {
                prepared.setNull(5, blobType);
            } else {
                prepared.setBinaryStream(5, input, input.available());
            }
            return prepared;
        }
        catch (SQLException e) {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Points the document row at activeVersion, records the same number as its last version and
    // refreshes the columns the row copies from the active version. Parameters 1 and 9 both take
    // activeVersion.getVersion(), so after saving version 6 both DOCACTIVEVERSION and
    // DOCLASTVERSION read 6. The row is matched by document id alone, so the update count is 0 if
    // no such document exists.
    @Override
    protected PreparedStatement setupUpdateActiveAndLastVersion(Connection conn,
                                                                String databasePrefix,
                                                                DocumentVersion activeVersion)
            throws SQLException
    {
        String statement =
            "update " + databasePrefix + "MXCSDOCUMENT " +
            "  set DOCACTIVEVERSION = ?, " +
            "  DOCCHARSET = ?, " +
            "  DOCCHANGERGUID = ?, " +
            "  DOCCHANGEDDATE = ?, " +
            "  DOCPASSWORD = ?, " +
            "  DOCSGNCOUNT = ?, " +
            "  DOCDESCRIPTION = ?, " +
            "  DOCTITLE = ?, " +
            "  DOCLASTVERSION = ?, " +
            "  DOCCONTENTHASH = ?, " +
            "  DOCSTATE = ? " +
            " where DOCIDENT = ?";
        PreparedStatement prepared = conn.prepareStatement(statement);
        try
        {
            prepared.setLong(1, activeVersion.getVersion());
            prepared.setString(2, activeVersion.getCharset());
            CommonDatabase.setUserParameter(prepared, 3, activeVersion.getChanger());
            CommonDatabase.setDateParameter(prepared, 4, activeVersion.getChangeDate());
            prepared.setString(5, activeVersion.getPassword());
            prepared.setInt(6, activeVersion.getSgnCount());
            prepared.setString(7, activeVersion.getDescription());
            prepared.setString(8, activeVersion.getTitle());
            prepared.setLong(9, activeVersion.getVersion());
            prepared.setString(10, activeVersion.getContentHash());
            prepared.setInt(11, activeVersion.getState().getIntState());
            prepared.setLong(12, activeVersion.getDocumentId());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Rewrites every stored field of one version row except its key. The row is matched by both
    // document id and version number, bound last as parameters 9 and 10. The version table has no
    // title column, so, unlike the document-row updates, no title is written here.
    @Override
    protected PreparedStatement setupUpdateVersion(Connection conn, String databasePrefix,
                                                   DocumentVersion version)
            throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement(
                      "update " + databasePrefix + "MXCSDOCUMENTVERSIONS " +
                      "  set VERDESCRIPTION = ?, " +
                      "  VERCHANGERGUID = ?, " +
                      "  VERCHANGEDDATE = ?, " +
                      "  VERPASSWORD = ?, " +
                      "  VERCHARSET = ?, " +
                      "  VERSGNCOUNT = ?, " +
                      "  VERCONTENTHASH = ?, " +
                      "  VERSTATE = ? " +
                      "  where VERIDENT = ? and VERVERSION = ? ");
        try
        {
            prepared.setString(1, version.getDescription());
            CommonDatabase.setUserParameter(prepared, 2, version.getChanger());
            CommonDatabase.setDateParameter(prepared, 3, version.getChangeDate());
            prepared.setString(4, version.getPassword());
            prepared.setString(5, version.getCharset());
            prepared.setInt(6, version.getSgnCount());
            prepared.setString(7, version.getContentHash());
            prepared.setInt(8, version.getState().getIntState());
            prepared.setLong(9, version.getDocumentId());
            prepared.setLong(10, version.getVersion());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Counts the documents in one folder whose DOCSTATE is ALIVE, so documents in any other state
    // do not count. setupCheckFolderEmpty, by contrast, counts rows in every state.
    @Override
    protected PreparedStatement setupHasFolderDocs(Connection conn, String databasePrefix,
                                                   long folderId)
        throws SQLException
    {
        PreparedStatement prepared;

        prepared =
            conn.prepareStatement("select count(*) from " + databasePrefix +
                                  "MXCSDOCUMENT where DOCFOLDER = ?  and DOCSTATE = ?");
        try
        {
            prepared.setLong(1, folderId);
            prepared.setLong(2, DocumentVersion.DocumentState.ALIVE.getIntState());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Lists the names of the ALIVE documents in one folder. There is no order by, so name order is
    // left to the database.
    @Override
    protected PreparedStatement setupGetDocumentNames(Connection conn, String databasePrefix,
                                                      long folderId)
        throws SQLException
    {
        PreparedStatement prepared =
                  conn.prepareStatement("select DOCNAME " +
                                        "  from " + databasePrefix + "MXCSDOCUMENT " +
                                        "  where DOCFOLDER = ? and DOCSTATE = ?");
        try
        {
            prepared.setLong(1, folderId);
            prepared.setLong(2, DocumentVersion.DocumentState.ALIVE.getIntState());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Looks up a document id by folder and name. Unlike setupGetDocumentNames, it has no DOCSTATE
    // condition, so a document in any state can match. The name is bound through the
    // CommonDatabase helper used for name parameters rather than a plain setString.
    @Override
    protected PreparedStatement setupGetDocumentId(Connection conn, String databasePrefix,
                                                   long folderId, DocumentName docName)
        throws SQLException
    {
        PreparedStatement prepared;

        prepared =
                 conn.prepareStatement("select DOCIDENT from " + databasePrefix + "MXCSDOCUMENT " +
                                       "where DOCFOLDER = ? and DOCNAME = ? ");
        try
        {
            prepared.setLong(1, folderId);
            CommonDatabase.setDocumentNameParameter(prepared, 2, docName);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Reads the stored fields of one version by document id and version number. VERVERSION is not
    // in the select list, so rows from this statement must go to fillVersion with setVersionNumber
    // set to false.
    @Override
    protected PreparedStatement setupReadVersion(Connection conn, String databasePrefix,
                                                 long documentId, long versionNum)
            throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement("select VERDESCRIPTION, " +
                                  "VERCHANGERGUID, " +
                                  "VERCHANGEDDATE, " +
                                  "VERPASSWORD, " +
                                  "VERCHARSET, " +
                                  "VERSGNCOUNT, " +
                                  "VERCONTENTHASH, " +
                                  "VERSTATE" +
                                  "   from " + databasePrefix + "MXCSDOCUMENTVERSIONS " +
                                  "  where VERIDENT = ? and VERVERSION = ? ");
        try
        {
            prepared.setLong(1, documentId);
            prepared.setLong(2, versionNum);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Copies one version row into an existing DocumentVersion, reading columns by name. With
    // setVersionNumber set to true, the row must include VERVERSION; setupGetDocumentVersions
    // selects it and setupReadVersion does not. A NotAllowedException from setVersion is rethrown
    // wrapped in InvalidArgumentException, the exception this method declares.
    @Override
    protected void fillVersion(DocumentVersion version,
                               ResultSet result, boolean setVersionNumber)
            throws SQLException, InvalidArgumentException
    {
        if (setVersionNumber) {
            try {
                version.setVersion(result.getLong("VERVERSION"));
            }
            catch (NotAllowedException e) {
                throw new InvalidArgumentException(e);
            }
        }
        version.setDescription(result.getString("VERDESCRIPTION"));
        version.setChanger(CommonDatabase.readUser(result, "VERCHANGERGUID"));
        version.setChangeDate(result.getTimestamp("VERCHANGEDDATE"));
        version.setPassword(result.getString("VERPASSWORD"));
        version.setCharset(result.getString("VERCHARSET"));
        version.setSgnCount(result.getInt("VERSGNCOUNT"));
        version.setContentHash(result.getString("VERCONTENTHASH"));
        version.setState(result.getInt("VERSTATE"));
    }

    // Switches the document row to another active version and copies that version's fields onto
    // it, leaving DOCLASTVERSION unchanged. With checkIsLast, the statement also requires
    // DOCLASTVERSION to equal the new active version, so an update count of 0 tells the caller the
    // condition failed. For example, active version 4 against a stored DOCLASTVERSION of 5 matches
    // no row.
    @Override
    protected PreparedStatement setupUpdateDocumentActiveVersion(Connection conn,
                                                                 String databasePrefix,
                                                                 DocumentVersion activeVersion,
                                                                 boolean checkIsLast)
            throws SQLException
    {
        String statement = "update " + databasePrefix + "MXCSDOCUMENT " +
                           "  set DOCACTIVEVERSION = ?, " +
                           "  DOCCHARSET = ?, " +
                           "  DOCCHANGERGUID = ?, " +
                           "  DOCCHANGEDDATE = ?, " +
                           "  DOCPASSWORD = ?, " +
                           "  DOCSGNCOUNT = ?, " +
                           "  DOCDESCRIPTION = ?, " +
                           "  DOCTITLE = ?, " +
                           "  DOCCONTENTHASH = ?, " +
                           "  DOCSTATE = ? " +
                           " where DOCIDENT = ?";
        // The extra condition is appended after the complete where clause, so its placeholder is
        // number 12. It is bound below only under the same flag, keeping the parameter count equal
        // to the placeholder count.
        if (checkIsLast) {
            statement += " and DOCLASTVERSION = ?";
        }
        PreparedStatement prepared = conn.prepareStatement(statement);
        try
        {
            prepared.setLong(1, activeVersion.getVersion());
            prepared.setString(2, activeVersion.getCharset());
            CommonDatabase.setUserParameter(prepared, 3, activeVersion.getChanger());
            CommonDatabase.setDateParameter(prepared, 4, activeVersion.getChangeDate());
            prepared.setString(5, activeVersion.getPassword());
            prepared.setInt(6, activeVersion.getSgnCount());
            prepared.setString(7, activeVersion.getDescription());
            prepared.setString(8, activeVersion.getTitle());
            prepared.setString(9, activeVersion.getContentHash());
            prepared.setInt(10, activeVersion.getState().getIntState());
            prepared.setLong(11, activeVersion.getDocumentId());
            if (checkIsLast) {
                prepared.setLong(12, activeVersion.getVersion());
            }
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Sets only DOCLASTVERSION. The active version and the columns copied from it are left as they
    // are.
    @Override
    protected PreparedStatement setupUpdateDocumentLastVersion(Connection conn,
                                                               String databasePrefix,
                                                               long documentId,
                                                               long lastVersion)
        throws SQLException
    {
        PreparedStatement prepared;
        prepared =
            conn.prepareStatement("update " + databasePrefix + "MXCSDOCUMENT " +
                                  "  set DOCLASTVERSION = ? where DOCIDENT = ? ");
        try
        {
            prepared.setLong(1, lastVersion);
            prepared.setLong(2, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Builds a query for the distinct property values of documents that have the given type, are
    // ALIVE, sit in the given folders and match the filter, ordered by value. Properties are
    // joined to documents through DCPPIDENT = DOCIDENT. The limit strategy is called before the
    // select, inside it and after the order column, in the order the SQL text is assembled. Moving
    // these calls would change the generated SQL. includeProjectSubfolders is not read. On success
    // the caller receives the query still open.
    @Override
    protected ExtendedQuery setupFacetsQuery(PowerfulDocumentDatabase database,
                                             LimitAmountStrategy limitAmountStrategy,
                                             long[] folderIDs, boolean includeProjectSubfolders,
                                             DocumentType type,
                                             VirtualTreeListFilter filter, String prefix,
                                             int resultLimit)
             throws SeriousStorageException, SQLException
    {
        String databasePrefix = database.getDatabasePrefix();
        ExtendedQuery query = new ExtendedQuery(database);
        try {
            limitAmountStrategy.addResultLimitPreSelect(query, resultLimit);
            query.addQueryPart("select distinct ");
            limitAmountStrategy.addResultLimitInSelect(query, resultLimit);
            query.addQueryPart("MAIN_PROP.DCPPVALUE");

            query.addTable(databasePrefix, "MXCSDOCUMENTPROPERTIES MAIN_PROP");

            if (folderIDs != null && folderIDs.length == 0) {
                // treat an empty folder list like no folder list
                folderIDs = null;
            }

            query.addTable(databasePrefix, "MXCSDOCUMENT DOC");
            CommonDatabase.appendFolderQuery("DOC.DOCFOLDER", folderIDs, query);
            // type here and filter below are dereferenced without a null check, so both must be
            // non-null.
            query.addCondition("(DOC.DOCTYPE = ?)", "and", type.getTypeValue());
            query.addCondition("(DOC.DOCSTATE = ?)", "and",
                               DocumentVersion.DocumentState.ALIVE.getIntState());
            query.addCondition("(DOC.DOCIDENT = MAIN_PROP.DCPPIDENT)", "and");
            FilterQueryBuilder queryBuilder = new FilterQueryBuilder(databasePrefix,
                                                                     true, null);
            queryBuilder.buildQuery(filter, query, "and", 2);

            // Without an undetermined facet name, no DCPPNAME condition is added, so values of
            // every property name are returned. When a name is given, it is normalized with
            // PropertyListFilter before comparison.
            String facetName = filter.getFacetsFilter().getUndeterminedFacet();
            if (facetName != null) {
                String normalized = PropertyListFilter.normalizePropertyKey(facetName);
                query.addCondition("(MAIN_PROP.DCPPNAME = ?)", "and",
                                   normalized);
                // A null or empty prefix adds no condition. A prefix of "ab" becomes the pattern
                // "ab%"; any % or _ inside the prefix is not escaped, so LIKE treats it as a
                // wildcard.
                if (prefix != null && prefix.length() > 0) {
                    query.addCondition("(MAIN_PROP.DCPPVALUE like ?)", "and",
                                       prefix + "%");
                }
            }
            query.addOrderColumn("MAIN_PROP.DCPPVALUE");
            limitAmountStrategy.addResultLimitPostSelect(query, resultLimit);
        }
        catch (Exception except)
        {
            // The partly built query is closed before the rethrow. Because except is never
            // reassigned, Java's precise rethrow lets this method declare only its checked
            // exceptions despite catching Exception.
            query.close(false);
            throw except;
        }

        return query;
    }

    // A null locale selects the plain column list, and any other locale selects the list with the
    // I18N columns. This fits buildDocumentsQuery, which adds the I18N join exactly when its own
    // locale is non-null, provided both receive the same locale.
    @Override
    protected String getDocumentHeaderQueryFields(Locale locale) {
        return (locale == null ? HEADER_FIELDS : LOCALIZED_HEADER_FIELDS);
    }

    // Select expression for counting the documents the list query would return; it also relies on
    // the alias DOC.
    @Override
    protected String getCountDocumentsQueryFields() {
        return "count(DOC.DOCIDENT)";
    }

    // Fills query with a document listing or count: the select fields from headerFields, the DOC
    // table, an optional per-locale join, folder, state and filter conditions, and sorting. When
    // rights are given and lack LIST_DOCUMENTS, it returns false before touching query; null
    // rights skip that check. conn is only passed on to addSortCondition.
    @Override
    protected boolean buildDocumentsQuery(Connection conn, String databasePrefix,
                                          String headerFields, Locale locale,
                                          long[] folderIDs, boolean includeProjectSubfolders,
                                          DocumentType type,
                                          AccessRights rights, ListFilter filter, long skipDocumentID,
                                          int amountLimit, int sortBy, ExtendedQuery query,
                                          boolean includedDeleted)
            throws SQLException, SeriousStorageException
    {
        // we don't support include project folders at all with this data provider...

        if (rights != null && !rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)) {
            return false;
        }

        // headerFields is appended as given, so it must match locale. The localized field list
        // names I18N columns that exist only when the join below is added.
        query.addQueryPart(headerFields);
        query.addTable(databasePrefix, "MXCSDOCUMENT DOC");
        // The left join keeps documents that have no row for this locale, and their I18N columns
        // are then NULL. Filtering on I18NLOCALE inside the subquery, rather than in the outer
        // where clause, is what prevents the join from dropping those documents.
        if (locale != null) {
            query.addQueryPart(" left join (select * from ");
            query.addQueryPart(databasePrefix);
            query.addQueryPart("MXCSDOCI18N where (I18NLOCALE=?)) I18N on DOC.DOCIDENT = I18N.I18NIDENT",
                               CommonDatabase.getLocaleID(locale));
        }

        if (folderIDs != null && folderIDs.length == 0) {
            // treat an empty folder list like no folder list
            folderIDs = null;
        }
        CommonDatabase.appendFolderQuery("DOC.DOCFOLDER", folderIDs, query);

        // With includedDeleted set to true, the state condition is left out and documents in every
        // DOCSTATE are listed.
        if (! includedDeleted)
        {
            query.addCondition("(DOC.DOCSTATE = ?)", "and",
                               DocumentVersion.DocumentState.ALIVE.getIntState());
        }

        // specify any other filter ...

        if (filter != null) {
            FilterQueryBuilder queryBuilder = new FilterQueryBuilder(databasePrefix, true,
                                                                     locale);
            queryBuilder.buildQuery(filter, query, "and");
        }

        // For example, sortBy -7 gives DOCCHANGEDDATE, passes false as the ascending flag to
        // addSortCondition and appends " desc". sortBy 0 gives no sort field and no order column,
        // but addSortCondition is still called with skipDocumentID.
        String sortField = getSortField(sortBy);
        addSortCondition(conn, databasePrefix, query, "MXCSDOCUMENT",
                         "DOCIDENT", false, sortField, sortBy > 0,
                         skipDocumentID);
        if (sortField != null)
        {
            query.addOrderColumn(sortField);
            // The direction text is appended right after the order column, so these two calls must
            // stay together and in this order.
            query.addQueryPart(sortBy < 0? " desc" : " asc");
        }

        // DOCIDENT is added after any sort field, so it only orders rows whose sort values tie.
        if (amountLimit > 0)
        {
            // make result set deterministic
            query.addOrderColumn(" DOC.DOCIDENT asc ");
        }

        return true;
    }

    // Maps the magnitude of a sort code to a MXCSDOCUMENT column name; buildDocumentsQuery uses
    // the sign only for direction. Codes 0 and 13, and any code above 16, return null, meaning no
    // sort column. Math.abs(Integer.MIN_VALUE) stays negative, so that code also reaches the
    // default and returns null. The names are returned without the DOC alias.
    protected String getSortField(int sortBy) {
        switch (Math.abs(sortBy))
        {
            case 0:
                return null;
            case 1:
                return "DOCNAME";
            case 2:
                return "DOCDESCRIPTION";
            case 3:
                return "DOCCREATEDDATE";
            case 4:
                return "DOCCREATORGUID";
            case 5:
                return "DOCPRINTEDDATE";
            case 6:
                return "DOCPRINTEDBYGUID";
            case 7:
                return "DOCCHANGEDDATE";
            case 8:
                return "DOCCHANGERGUID";
            case 9:
                return "DOCLOCKTYPE";
            case 10:
                return "DOCLOCKEDDATE";
            case 11:
                return "DOCLOCKEDUSERGUID";
            case 12:
                return "DOCLOCKEDBYGUID";
            case 14:
                return "DOCTITLE";
            case 15:
                return "DOCMETAASSIGNEE";
            case 16:
                return "DOCMETASTATE";
            default:
                return null;
        }
    }

    // Removes every property row of one document, leaving setupInsertProperties free to write a
    // complete new set for it.
    @Override
    protected PreparedStatement setupDeleteProperties(Connection conn, String databasePrefix,
                                                      long documentId)
            throws SQLException
    {
        PreparedStatement prepared =
                conn.prepareStatement("delete from " + databasePrefix +
                                      "MXCSDOCUMENTPROPERTIES where DCPPIDENT = ?");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Deletes the property rows of all documents; there are no parameters to bind.
    @Override
    protected PreparedStatement setupDeleteAllProperties(Connection conn, String databasePrefix)
            throws SQLException
    {
        return conn.prepareStatement("delete from " + databasePrefix + "MXCSDOCUMENTPROPERTIES");
    }

    // Delegates to the base class overload, naming the document property table and its id, name
    // and value columns.
    @Override
    protected PreparedStatement setupInsertProperties(Connection conn, String databasePrefix,
                                                      long documentId,
                                                      List<PreparedStatementFactory.Property> properties)
            throws SQLException
    {
        return setupInsertProperties(conn, databasePrefix, "MXCSDOCUMENTPROPERTIES",
                                     "DCPPIDENT", "DCPPNAME", "DCPPVALUE", documentId, properties);
    }

    // Deletes only the MXCSDOCUMENT row. Versions, blobs, properties and localized texts live in
    // other tables and have their own delete statements here, such as setupDeleteDocumentVersions,
    // setupDeleteProperties and setupDeleteI18N.
    @Override
    protected PreparedStatement setupDelete(Connection conn, String databasePrefix,
                                            long documentId)
            throws SQLException
    {
        PreparedStatement result =
                conn.prepareStatement("delete from " + databasePrefix +
                                      "MXCSDOCUMENT where DOCIDENT = ? ");
        try
        {
            result.setLong(1, documentId);
            return result;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(result);
            throw e;
        }
    }

    // Lists every version of a document in ascending version order. VERVERSION is included, so
    // fillVersion can be called with setVersionNumber set to true. rights is not read.
    @Override
    protected PreparedStatement setupGetDocumentVersions(Connection conn, String databasePrefix,
                                                         long documentId,
                                                         AccessRights rights)
            throws SQLException
    {
        // note: currently there is no way of recognize security permissions for versions
        // this is why we can ignore the access rights completely ...

        PreparedStatement prepared =
                  conn.prepareStatement("select VERVERSION, " +
                                        "VERDESCRIPTION, " +
                                        "  VERCHANGERGUID, " +
                                        "  VERCHANGEDDATE, " +
                                        "  VERPASSWORD, " +
                                        "  VERCHARSET, " +
                                        "  VERSGNCOUNT, " +
                                        "  VERCONTENTHASH, " +
                                        "  VERSTATE " +
                                        "  from " + databasePrefix + "MXCSDOCUMENTVERSIONS " +
                                        "  where VERIDENT = ? " +
                                        "  order by VERVERSION");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Reads all name/value rows of one document together with DCPPSEQ. With no order by, the row
    // order is left to the database.
    @Override
    protected PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
                                                   long documentId)
        throws SQLException
    {
        PreparedStatement prepared;

        prepared = conn.prepareStatement("select DCPPNAME,  DCPPVALUE, DCPPSEQ " +
                                         " from " + databasePrefix +
                                         "MXCSDOCUMENTPROPERTIES  where DCPPIDENT = ? ");
        try
        {
            prepared.setLong(1, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Same columns as the single-argument overload, narrowed to one property name. The name is
    // compared as given, without the normalization setupFacetsQuery applies.
    @Override
    protected PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
                                                   long documentId, String propertyName)
        throws SQLException
    {
        PreparedStatement prepared;

        prepared = conn.prepareStatement("select DCPPNAME,  DCPPVALUE, DCPPSEQ " +
                                         " from " + databasePrefix +
                                         "MXCSDOCUMENTPROPERTIES  where DCPPIDENT = ? and " +
                                         "DCPPNAME = ? ");
        try
        {
            prepared.setLong(1, documentId);
            prepared.setString(2, propertyName);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Distinct property names across all documents, sorted, with no folder or state filter.
    @Override
    protected PreparedStatement setupGetPropertyNames(Connection conn, String databasePrefix)
        throws SQLException
    {
        return conn.prepareStatement("select distinct DCPPNAME from " + databasePrefix +
                "MXCSDOCUMENTPROPERTIES order by DCPPNAME");
    }

    // Distinct stored values of one property across all documents, sorted by value.
    @Override
    protected PreparedStatement setupGetPropertyValues(Connection conn, String databasePrefix,
                                                       String propertyName)
        throws SQLException
    {
        PreparedStatement prepared =
            conn.prepareStatement("select distinct DCPPVALUE from " + databasePrefix +
                                  "MXCSDOCUMENTPROPERTIES " +
                                  "where DCPPNAME =  ? order by DCPPVALUE");
        prepared.setString(1, propertyName);
        return prepared;
    }

    // Reads the compression flag and data of one blob, selected by the same three keys that
    // setupStoreBlob writes: document id, version and content type value. The flag is returned
    // alongside the data so the reader can tell how it was stored.
    @Override
    protected PreparedStatement setupReadDocumentContent(Connection conn, String databasePrefix,
                                                         long documentId, long version,
                                                         DocumentContentType type)
        throws SQLException
    {
        PreparedStatement prepared;
        prepared =
                 conn.prepareStatement("select RBLBCOMPRESSION, RBLBDATA " +
                                       "  from " + databasePrefix + "MXCSDOCUMENTBLOBS B " +
                                       " where RBLBIDENT = ? and RBLBVERSION = ? and RBLBTYPE = ? ");
        try
        {
            prepared.setLong(1, documentId);
            prepared.setLong(2, version);
            prepared.setInt(3, type.getTypeValue());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Updates the editable header fields of the document row, matched by DOCIDENT as parameter 9.
    // Lock, print, version, hash and state columns are left untouched. Use-versions is stored as
    // the enum ordinal, as in setupStoreHeader.
    @Override
    protected PreparedStatement setupUpdateDocumentHeader(Connection conn, String databasePrefix,
                                                          DocumentHeader header)
            throws SQLException
    {
        // DOCLOCKEDBYGUID is currently not updatable
        PreparedStatement prepared =
                  conn.prepareStatement("update " + databasePrefix + "MXCSDOCUMENT " +
                                        "  set DOCNAME = ?, " +
                                        "  DOCDESCRIPTION = ?, " +
                                        "  DOCFOLDER = ?, " +
                                        "  DOCTYPE = ?, " +
                                        "  DOCUSEVERSIONS = ?, " +
                                        "  DOCTITLE = ?, " +
                                        "  DOCMETASTATE = ?, " +
                                        "  DOCMETAASSIGNEE = ? " +
                                        "  where DOCIDENT = ? ");
        try
        {
            // parameter for DOCNAME is set outside ...
            prepared.setString(2, header.getDescription());
            prepared.setLong(3, header.getFolderId());
            prepared.setLong(4, header.getDocumentType().getTypeValue());
            prepared.setInt(5, header.getUseVersions().ordinal());
            prepared.setString(6, header.getTitle());
            prepared.setString(7, header.getMetaState());
            prepared.setString(8, header.getMetaAssignee());
            prepared.setLong(9, header.getDocumentId());
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Changes only DOCDESCRIPTION on the document row; per-locale descriptions are separate rows
    // in MXCSDOCI18N.
    @Override
    protected PreparedStatement setupUpdateDocumentDescription(Connection conn,
                                                               String databasePrefix,
                                                               long documentId, String description)
        throws SQLException
    {
        PreparedStatement prepared =
             conn.prepareStatement("update " + databasePrefix + "MXCSDOCUMENT " +
                                   "  set DOCDESCRIPTION = ? " +
                                   "  where DOCIDENT = ? ");
        try
        {
            prepared.setString(1, description);
            prepared.setLong(2, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Returns two delete statements, blobs first and version rows second, both filtered by
    // document id and by comparing the version with activeVersion. The operator text from
    // comparison.op() is placed into the SQL itself, while both numbers are bound parameters. For
    // example, "<" with activeVersion 5 removes blobs and version rows for every version below 5.
    @Override
    protected PreparedStatement[] setupDeleteDocumentVersions(Connection conn,
                                                              String databasePrefix,
                                                              long documentId, long activeVersion,
                                                              Comparison comparison)
        throws SQLException
    {
        // Both entries start as null. If the second prepare or any setLong fails, the loop below
        // passes each entry, including one still null, to closeQuietly before rethrowing.
        PreparedStatement[] prepared = new PreparedStatement[2];
        try
        {
            String op = comparison.op();
            prepared[0] =
                conn.prepareStatement("delete from " + databasePrefix +
                                      "MXCSDOCUMENTBLOBS " +
                                      "  where RBLBIDENT = ? and RBLBVERSION " + op + "?");
            prepared[1] =
                conn.prepareStatement("delete from " + databasePrefix +
                                      "MXCSDOCUMENTVERSIONS " +
                                      "  where VERIDENT = ? and VERVERSION " + op + "?");
            prepared[0].setLong(1, documentId);
            prepared[0].setLong(2, activeVersion);
            prepared[1].setLong(1, documentId);
            prepared[1].setLong(2, activeVersion);

            return prepared;
        }
        catch (SQLException e)
        {
            for (PreparedStatement p : prepared) {
                CommonDatabase.closeQuietly(p);
            }
            throw e;
        }
    }

    // Counts the document rows in a folder in any state, so a folder holding only non-ALIVE
    // documents still counts as not empty; compare setupHasFolderDocs.
    @Override
    protected PreparedStatement setupCheckFolderEmpty(Connection conn, String databasePrefix,
                                                      long folderId)
        throws SQLException
    {
        PreparedStatement prepared =
                conn.prepareStatement("select count(*) from " + databasePrefix +
                                      "MXCSDOCUMENT where (DOCFOLDER = ?)");
        try
        {
            prepared.setLong(1, folderId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Records who printed the document and when, using the same user and date helpers as the
    // header insert; no other column changes.
    @Override
    protected PreparedStatement setupWriteDocumentPrinted(Connection conn,
                                                          String databasePrefix,
                                                          long documentId, DocumentUser user,
                                                          Date date)
        throws SQLException
    {
        PreparedStatement prepared;
        prepared =
                 conn.prepareStatement("update " + databasePrefix + "MXCSDOCUMENT " +
                                       "  set DOCPRINTEDBYGUID = ?, " +
                                       "     DOCPRINTEDDATE = ? " +
                                       "  where DOCIDENT = ? ");
        try
        {
            CommonDatabase.setUserParameter(prepared, 1, user);
            CommonDatabase.setDateParameter(prepared, 2, date);
            prepared.setLong(3, documentId);
            return prepared;
        }
        catch (SQLException e)
        {
            CommonDatabase.closeQuietly(prepared);
            throw e;
        }
    }

    // Removes the localized title and description row of one document for one locale id.
    @Override
    protected PreparedStatement setupDeleteI18N(Connection conn, String databasePrefix,
                                                long documentId, String localeID)
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement("delete from " + databasePrefix +
                                                           "MXCSDOCI18N where I18NIDENT = ? and I18NLOCALE = ?");
        prepared.setLong(1, documentId);
        prepared.setString(2, localeID);

        return prepared;
    }

    // Adds one localized title and description row for a document and locale id. This is the table
    // that the I18N join in buildDocumentsQuery reads.
    @Override
    public PreparedStatement setupInsertI18N(Connection conn, String databasePrefix,
                                              long documentId, String localeID, String title,
                                              String description)
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement("insert into " + databasePrefix +
                              "MXCSDOCI18N(I18NIDENT, I18NLOCALE, I18NTITLE, I18NDESCRIPTION) "+
                              "values (?, ?, ?, ?)");
        prepared.setLong(1, documentId);
        prepared.setString(2, localeID);
        prepared.setString(3, title);
        prepared.setString(4, description);
        return prepared;
    }

    // Lists the localized rows of the documents in one folder, with the document name first and
    // all MXCSDOCI18N columns after it. The inner join yields one row per document and locale, so
    // documents without localized text do not appear. DOCSTATE is not checked, so documents in any
    // state are included.
    @Override
    public PreparedStatement setupListI18N(Connection conn, String databasePrefix, long folderId)
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement("select D.DOCNAME, I.* from " + databasePrefix +
                                      "MXCSDOCUMENT D, " + databasePrefix + "MXCSDOCI18N I " +
                                      "where DOCFOLDER=? and DOCIDENT=I18NIDENT");
        prepared.setLong(1, folderId);
        return prepared;
    }
}

/*
 * Builds the JDBC statements and query parts that store, read, update, list and delete resource
 * documents across five tables: MXCSRESOURCE holds one header row per document,
 * MXCSRESOURCEVERSIONS one row per version, MXCSRESOURCEBLOBS the content, MXCSRESOURCEPROPERTIES
 * name/value pairs, and MXCSRESI18N localized titles and descriptions. Most setup methods prepare
 * a statement on the caller's connection, bind its parameters and return it unexecuted, so the
 * caller runs and closes it. fillHeader and fillVersion map result rows back into DocumentHeader
 * and DocumentVersion, reading the column names that the matching select statements and field
 * lists produce. buildDocumentsQuery and setupFacetsQuery instead add parts, tables and conditions
 * to a shared ExtendedQuery under the table alias DOC. The header row keeps a copy of the active
 * version's charset, changer, change date, content hash and state, which the active-version
 * updates rewrite together with the version number.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns off the SpotBugs SQL warnings for the whole class; the statement texts here are built by
 * concatenating the database prefix and, in places, other values into the SQL.
 */
@SuppressFBWarnings({"SECSQLIJDBC", "SQL"})
public class PreparedStatementFactoryResources extends PreparedStatementFactoryBase
{
    // Select list for document headers without a locale, qualified by the alias DOC that
    // buildDocumentsQuery gives MXCSRESOURCE; each name after RESIDENT is a column that fillHeader
    // reads by name, so removing one breaks fillHeader.
    private final static String HEADER_FIELDS
            = "  DOC.RESIDENT,   DOC.RESTYPE,   " +
              "DOC.RESFOLDER,   DOC.RESNAME,   DOC.RESACTIVEVERSION,   " +
              "DOC.RESLASTVERSION,   DOC.RESCHARSET,   DOC.RESCREATORGUID,   " +
              "DOC.RESCREATEDDATE,   DOC.RESDESCRIPTION,   DOC.RESCHANGERGUID,   " +
              "DOC.RESCHANGEDDATE,   DOC.RESUSEVERSIONS,   DOC.RESTITLE,   " +
              "DOC.RESCONTENTHASH,  DOC.RESSTATE,   DOC.RESPROJECT";

    // Same list plus the two I18N columns, which exist only when buildDocumentsQuery adds the left
    // join on MXCSRESI18N aliased I18N; that join is added for a non-null locale, and
    // getDocumentHeaderQueryFields picks this list under the same condition, so both must be
    // chosen for the same locale.
    private final static String LOCALIZED_HEADER_FIELDS
            = "  DOC.RESIDENT,   DOC.RESTYPE,   " +
              "DOC.RESFOLDER,   DOC.RESNAME,   DOC.RESACTIVEVERSION,   " +
              "DOC.RESLASTVERSION,   DOC.RESCHARSET,   DOC.RESCREATORGUID,   " +
              "DOC.RESCREATEDDATE,   DOC.RESDESCRIPTION,   DOC.RESCHANGERGUID,   " +
              "DOC.RESCHANGEDDATE,   DOC.RESUSEVERSIONS,   DOC.RESTITLE,   " +
              "DOC.RESCONTENTHASH,  DOC.RESSTATE,   DOC.RESPROJECT, "
            + "I18N.RI18NTITLE, I18N.RI18NDESCRIPTION ";

    // Protected so that instances come only from this package or from subclasses.
    protected PreparedStatementFactoryResources()
    {
    }

    // Inserts a new header row with parameters numbered after the column list, from RESIDENT at 1
    // to RESPROJECT at 16. Header-level values come from the header, and the five columns that
    // mirror the active version (5, 7, 11, 12, 15) come from header.getActiveVersion() or are
    // bound as SQL NULL when it is null. RESSTATE is not in the column list, so a new row gets
    // that column's database default. RESLASTVERSION comes from the header, not the version, so
    // with active version 3 and last version 4 the row stores 3 and 4.
    @Override
    protected PreparedStatement setupStoreHeader(Connection conn,
                                                 String databasePrefix,
                                                 DocumentHeader header)
            throws SQLException,
                   SeriousStorageException
    {
        String statement = "insert into "
               + databasePrefix
               + "MXCSRESOURCE "
               + " (RESIDENT,   RESTYPE,   RESFOLDER,   RESNAME,   RESACTIVEVERSION,   "
               + "RESLASTVERSION,   RESCHARSET,   RESCREATORGUID,   RESCREATEDDATE,   "
               + "RESDESCRIPTION,   RESCHANGERGUID,   RESCHANGEDDATE,   RESUSEVERSIONS,   "
               + "RESTITLE,   RESCONTENTHASH,  RESPROJECT) "
               + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        // Prepared outside the try, so a failure in prepareStatement leaves nothing to close.
        PreparedStatement prepared = conn.prepareStatement( statement );

        // Null when the header has no active version yet; the else branch then fills the version
        // columns with NULL.
        DocumentVersion version = header.getActiveVersion();

        try
        {
            prepared.setLong( 1, header.getDocumentId() );
            prepared.setInt( 2, header.getDocumentType().getTypeValue() );
            prepared.setLong( 3, header.getFolderId());
            prepared.setLong( 6, header.getLastVersionNumber() );

            CommonDatabase.setUserParameter( prepared, 8, header.getCreatedBy() );
            CommonDatabase.setDateParameter( prepared, 9, header.getCreationDate() );
            prepared.setString( 10, header.getDescription() );
            // Stored as the enum ordinal and read back by fillHeader through Versioning.valueOf on
            // that int, so the stored numbers depend on the declaration order of the Versioning
            // constants.
            prepared.setInt( 13, header.getUseVersions().ordinal() );
            prepared.setString( 14, header.getTitle() );
            prepared.setLong( 16, header.getProjectId() );

            if ( version != null )
            {
                prepared.setLong( 5, version.getVersion() );
                prepared.setString( 7, version.getCharset() );
                CommonDatabase.setUserParameter( prepared, 11, version.getChanger() );
                CommonDatabase.setDateParameter( prepared, 12, version.getChangeDate() );
                prepared.setString( 15, version.getContentHash() );
            }
            else
            {
                // The SQL type codes given to setNull must suit the columns: NUMERIC for the
                // version number, VARCHAR for the text and user columns, DATE for the change date.
                prepared.setNull( 5, java.sql.Types.NUMERIC );
                prepared.setNull( 7, java.sql.Types.VARCHAR );
                prepared.setNull( 11, java.sql.Types.VARCHAR );
                prepared.setNull( 12, java.sql.Types.DATE );
                prepared.setNull( 15, java.sql.Types.VARCHAR );
            }

            return prepared;
        }
        catch ( SQLException except )
        {
            // Closing before rethrowing means the caller gets a statement only when every
            // parameter was bound, and a failed setup leaves no open statement behind.
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Returns the statement with parameter 1 (RESIDENT) unbound; the caller sets it before
    // executing. The columns are those fillHeader reads when localized is false, and RESIDENT is
    // not selected because fillHeader takes the id from the header.
    @Override
    protected PreparedStatement setupReadHeader( Connection conn, String databasePrefix )
            throws SQLException
    {
        String statement = "select "
               + " RESTYPE,   RESFOLDER,   RESNAME,   RESACTIVEVERSION,   RESLASTVERSION,   "
               + "RESCHARSET,   RESCREATORGUID,   RESCREATEDDATE,   RESDESCRIPTION,   "
               + "RESCHANGERGUID,   RESCHANGEDDATE,   RESUSEVERSIONS,   RESTITLE,   "
               + "RESCONTENTHASH,   RESSTATE,   RESPROJECT "
               + " from "
               + databasePrefix + "MXCSRESOURCE "
               + "  where RESIDENT = ? ";

        return conn.prepareStatement(statement);
    }


    // Copies one result row into the header and builds a fresh DocumentVersion for the active
    // version from the columns that mirror it, so header.getDocumentId() must already be set
    // before the call. RESSTATE goes to both the header and the version. With localized true the
    // row must carry RI18NTITLE and RI18NDESCRIPTION, which LOCALIZED_HEADER_FIELDS and the I18N
    // join in buildDocumentsQuery supply; otherwise the plain RESTITLE and RESDESCRIPTION are
    // used.
    @Override
    protected void fillHeader( DocumentHeader header, ResultSet result, boolean localized )
        throws SQLException,
               InvalidArgumentException,
               InvalidDocumentNameException,
               SeriousStorageException
    {
        header.setDocumentType( DocumentType.getDocumentType( result.getInt( "RESTYPE" ) ) );
        header.setFolderId( result.getLong( "RESFOLDER" ) );
        header.setProjectId( result.getLong( "RESPROJECT" ) );
        header.setDocumentName( CommonDatabase.readDocumentName( result, "RESNAME" ) );
        // The version number comes from RESACTIVEVERSION; a NULL there, as setupStoreHeader writes
        // for a header without an active version, reads as 0 through getLong.
        DocumentVersion activeVersion
            = new DocumentVersion( header.getDocumentId(), result.getLong( "RESACTIVEVERSION" ) );
        header.setLastVersionNumber( result.getLong( "RESLASTVERSION" ) );
        activeVersion.setCharset( result.getString( "RESCHARSET" ) );
        header.setCreatedBy( CommonDatabase.readUser( result, "RESCREATORGUID" ) );
        header.setCreationDate( result.getTimestamp( "RESCREATEDDATE" ) );
        if (localized) {
            // Both the I18N column and the base column are handed over; because the join is a left
            // join, a document without a row for the requested locale yields NULL in the I18N
            // columns.
            String description = LiteDocumentDatabase.extractLocalizedValue(result,
                    "RI18NDESCRIPTION", "RESDESCRIPTION");
            header.setDescription(description);
     
            String title = LiteDocumentDatabase.extractLocalizedValue(result,
              "RI18NTITLE", "RESTITLE");
            header.setTitle(title);
        }
        else
        {
            header.setDescription( result.getString( "RESDESCRIPTION" ) );
            header.setTitle( result.getString( "RESTITLE" ) );
        }

        activeVersion.setChanger( CommonDatabase.readUser( result, "RESCHANGERGUID" ) );
        activeVersion.setChangeDate( result.getTimestamp( "RESCHANGEDDATE" ) );
        activeVersion.setContentHash( result.getString( "RESCONTENTHASH" ) );
        // Reverses the ordinal stored by setupStoreHeader and setupUpdateDocumentHeader.
        header.setUseVersions( DocumentHeader.Versioning.valueOf( result.getInt( "RESUSEVERSIONS" ) ) );

        // One state value serves both objects because the header row stores the active version's
        // state, written by the active-version update statements.
        int docState = result.getInt( "RESSTATE" );
        header.setState( docState );
        activeVersion.setState( docState );
        // Attached only after all its fields are read, so the header never holds a half-filled
        // version.
        header.setActiveVersion( activeVersion );
    }


    // Reads the last version number cached in the header row; setupReadLastVersionNumberDirect
    // computes it from the version rows instead.
    @Override
    protected PreparedStatement setupReadLastVersionNumber( Connection conn,
                                                            String databasePrefix,
                                                            long documentId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select RESLASTVERSION " +
            "  from " + databasePrefix + "MXCSRESOURCE " +
            "  where RESIDENT = ? " );

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Reads RESACTIVEVERSION of one document; no row is returned when the id does not exist.
    @Override
    protected PreparedStatement setupReadActiveVersionNumber( Connection conn,
                                                              String databasePrefix,
                                                              long documentId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select RESACTIVEVERSION " +
            "  from " + databasePrefix + "MXCSRESOURCE " +
            "  where RESIDENT = ? " );

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Computes the highest stored version number with max over the version rows, independent of
    // RESLASTVERSION in the header. With no version rows the aggregate still returns one row
    // holding NULL, which getLong reads as 0.
    @Override
    protected PreparedStatement setupReadLastVersionNumberDirect( Connection conn,
                                                                  String databasePrefix,
                                                                  long documentId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select max(RSVRVERSION) " +
            "  from " + databasePrefix + "MXCSRESOURCEVERSIONS where RSVRIDENT = ? " );

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Inserts one version row keyed by document id and version number, with the state stored as
    // its int code; fillVersion reads these same columns back.
    @Override
    protected PreparedStatement setupStoreVersion( Connection conn,
                                                   String databasePrefix,
                                                   DocumentVersion version )
            throws SQLException
    {
        String sql = "insert into "
                    + databasePrefix + "MXCSRESOURCEVERSIONS "
                    + "   (RSVRIDENT,     RSVRVERSION,     RSVRDESCRIPTION,     RSVRCHANGERGUID, "
                    + "    RSVRCHANGEDDATE,     RSVRCHARSET, "
                    + "    RSVRTITLE,     RSVRCONTENTHASH, "
                    + "   RSVRSTATE) "
                    + "  values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        PreparedStatement prepared = conn.prepareStatement( sql );

        try
        {
            prepared.setLong( 1, version.getDocumentId() );
            prepared.setLong( 2, version.getVersion() );
            prepared.setString( 3, version.getDescription() );
            CommonDatabase.setUserParameter( prepared, 4, version.getChanger() );
            CommonDatabase.setDateParameter( prepared, 5, version.getChangeDate() );
            prepared.setString( 6, version.getCharset() );
            prepared.setString( 7, version.getTitle() );
            prepared.setString( 8, version.getContentHash() );
            prepared.setInt( 9, version.getState().getIntState() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Inserts one content row keyed by document, version and content type. The text from
    // CommonDatabase.getEmptyString(attemptNumber) is placed between "insert into " and the
    // prefix. A null input stores SQL NULL with blobType as the JDBC type code; otherwise the
    // stream is bound with input.available() as its length, so the stream must report its full
    // remaining size there, as a ByteArrayInputStream does.
    @Override
    protected PreparedStatement setupStoreBlob( Connection conn,
                                                String databasePrefix,
                                                long documentId,
                                                long versionNum,
                                                int contentTypeValue,
                                                InputStream input,
                                                Compression compress,
                                                int attemptNumber,
                                                int blobType )
            throws SQLException,
                   IOException
    {
        String sql = "insert into "
                   + CommonDatabase.getEmptyString( attemptNumber )
                   + databasePrefix + "MXCSRESOURCEBLOBS "
                   + "     (RSBLIDENT,      RSBLVERSION,      RSBLTYPE,      RSBLCOMPRESSION,      RSBLDATA) "
                   + "  values (?, ?, ?, ?, ?) ";

        PreparedStatement prepared = conn.prepareStatement( sql );

        try
        {
            prepared.setLong( 1, documentId );
            prepared.setLong( 2, versionNum );
            prepared.setInt( 3, contentTypeValue );
            // The compression flag is stored per row; setupReadDocumentContent selects
            // RSBLCOMPRESSION next to RSBLDATA so the reader can tell how to decode the data.
            prepared.setInt( 4, compress.getFlag() );

            if ( input == null )
                prepared.setNull( 5, blobType );
            else
                prepared.setBinaryStream( 5, input, input.available() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Rewrites the header's copy of the active version and sets both RESACTIVEVERSION and
    // RESLASTVERSION to that version's number; storing version 5 sets both to 5. Parameter 10
    // binds the document id in the where clause.
    @Override
    protected PreparedStatement setupUpdateActiveAndLastVersion( Connection conn,
                                                                 String databasePrefix,
                                                                 DocumentVersion activeVersion )
            throws SQLException
    {
        String statement =
                  "update " + databasePrefix + "MXCSRESOURCE "
                + "  set RESACTIVEVERSION = ?,   RESCHARSET = ?,   RESCHANGERGUID = ?,   "
                + "RESCHANGEDDATE = ?,   RESDESCRIPTION = ?,   RESTITLE = ?,   "
                + "RESLASTVERSION = ?,   RESCONTENTHASH = ?,   RESSTATE = ? "
                + " where RESIDENT = ?";

        PreparedStatement prepared = conn.prepareStatement( statement );

        try
        {
            prepared.setLong( 1, activeVersion.getVersion() );
            prepared.setString( 2, activeVersion.getCharset() );
            CommonDatabase.setUserParameter( prepared, 3, activeVersion.getChanger() );
            CommonDatabase.setDateParameter( prepared, 4, activeVersion.getChangeDate() );
            prepared.setString( 5, activeVersion.getDescription() );
            prepared.setString( 6, activeVersion.getTitle() );
            // Parameter 7 repeats the number bound at parameter 1, which is what makes the new
            // version both the active and the last one.
            prepared.setLong( 7, activeVersion.getVersion() );
            prepared.setString( 8, activeVersion.getContentHash() );
            prepared.setInt( 9, activeVersion.getState().getIntState() );
            prepared.setLong( 10, activeVersion.getDocumentId() );

            return prepared;
        }
        catch ( SQLException except )
        {
           CommonDatabase.closeQuietly( prepared );
           throw except;
        }
    }


    // Updates the editable fields of one version row located by document id and version number;
    // the version number itself is only a key and never changes here.
    @Override
    protected PreparedStatement setupUpdateVersion( Connection conn,
                                                    String databasePrefix,
                                                    DocumentVersion version )
            throws SQLException
    {
        String sql = "update "
                    + databasePrefix + "MXCSRESOURCEVERSIONS "
                    + "  set RSVRDESCRIPTION = ?,   RSVRCHANGERGUID = ?,   RSVRCHANGEDDATE = ?,   "
                    + "   RSVRCHARSET = ?,   RSVRTITLE = ?,   RSVRCONTENTHASH = ?,   RSVRSTATE = ? "
                    + "  where RSVRIDENT = ?  and  RSVRVERSION = ? ";
        PreparedStatement prepared = conn.prepareStatement( sql );

        try
        {
            prepared.setString( 1, version.getDescription() );
            CommonDatabase.setUserParameter( prepared, 2, version.getChanger() );
            CommonDatabase.setDateParameter( prepared, 3, version.getChangeDate() );
            prepared.setString( 4, version.getCharset() );
            prepared.setString( 5, version.getTitle() );
            prepared.setString( 6, version.getContentHash() );
            prepared.setInt( 7, version.getState().getIntState() );

            prepared.setLong( 8, version.getDocumentId() );
            prepared.setLong( 9, version.getVersion() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Counts documents in the folder that are ALIVE and not of type FOLDER_HASH;
    // setupCheckFolderEmpty counts with a different rule that ignores the state.
    @Override
    protected PreparedStatement setupHasFolderDocs( Connection conn,
                                                    String databasePrefix,
                                                    long folderId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select count(*) from " + databasePrefix + "MXCSRESOURCE " +
            "where RESFOLDER = ? and RESSTATE = ? and RESTYPE != ?" );

        prepared.setLong( 1, folderId );
        // The int state and type codes are bound with setLong; the database compares them as
        // numbers.
        prepared.setLong( 2, DocumentVersion.DocumentState.ALIVE.getIntState() );
        prepared.setLong( 3, DocumentType.FOLDER_HASH.getTypeValue() );

        return prepared;
    }


    // Selects the names of the same rows that setupHasFolderDocs counts: ALIVE documents in the
    // folder that are not FOLDER_HASH.
    @Override
    protected PreparedStatement setupGetDocumentNames( Connection conn,
                                                       String databasePrefix,
                                                       long folderId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select RESNAME " +
            "  from " + databasePrefix + "MXCSRESOURCE " +
            "  where RESFOLDER = ? and RESSTATE = ? and RESTYPE != ?" );

        try
        {
            prepared.setLong( 1, folderId );
            prepared.setLong( 2, DocumentVersion.DocumentState.ALIVE.getIntState() );
            prepared.setLong( 3, DocumentType.FOLDER_HASH.getTypeValue() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Finds a document id by folder and name with no state condition, so deleted documents match
    // as well; the name is bound by CommonDatabase.setDocumentNameParameter.
    @Override
    protected PreparedStatement setupGetDocumentId( Connection conn,
                                                    String databasePrefix,
                                                    long folderId,
                                                    DocumentName docName )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select RESIDENT from " + databasePrefix + "MXCSRESOURCE " +
            "where RESFOLDER = ? and RESNAME = ? " );

        try
        {
            prepared.setLong( 1, folderId );
            CommonDatabase.setDocumentNameParameter( prepared, 2, docName );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Reads one version row without RSVRVERSION, matching fillVersion called with setVersionNumber
    // false, since the caller already knows the number.
    @Override
    protected PreparedStatement setupReadVersion( Connection conn,
                                                  String databasePrefix,
                                                  long documentId,
                                                  long versionNum )
            throws SQLException
    {
        String statement = "select RSVRDESCRIPTION, RSVRCHANGERGUID, RSVRCHANGEDDATE, " +
                           "RSVRCHARSET, RSVRTITLE, RSVRCONTENTHASH, RSVRSTATE " +
                           "  from "
                          + databasePrefix + "MXCSRESOURCEVERSIONS "
                          + "  where RSVRIDENT = ? and RSVRVERSION = ? ";
        PreparedStatement prepared = conn.prepareStatement( statement );

        try
        {
            prepared.setLong( 1, documentId );
            prepared.setLong( 2, versionNum );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Fills a version from a row of MXCSRESOURCEVERSIONS. Pass setVersionNumber true only when the
    // row includes RSVRVERSION, as rows from setupGetDocumentVersions do; rows from
    // setupReadVersion do not.
    @Override
    protected void fillVersion( DocumentVersion version,
                                ResultSet result,
                                boolean setVersionNumber )
            throws SQLException,
                   InvalidArgumentException
    {
        if ( setVersionNumber )
        {
            try
            {
                version.setVersion( result.getLong( "RSVRVERSION" ) );
            }
            catch ( NotAllowedException except )
            {
                // A NotAllowedException from setVersion is rethrown as InvalidArgumentException,
                // which this method declares.
                throw new InvalidArgumentException( except );
            }
        }

        version.setDescription( result.getString( "RSVRDESCRIPTION" ) );
        version.setChanger( CommonDatabase.readUser( result, "RSVRCHANGERGUID" ) );
        version.setChangeDate( result.getTimestamp( "RSVRCHANGEDDATE" ) );
        version.setCharset( result.getString( "RSVRCHARSET" ) );
        version.setTitle( result.getString( "RSVRTITLE" ) );
        version.setContentHash( result.getString( "RSVRCONTENTHASH" ) );
        version.setState( result.getInt( "RSVRSTATE" ) );
    }


    // Copies a version into the header's active-version columns but leaves RESLASTVERSION alone.
    // With checkIsLast the update only applies when the chosen version is also the last one:
    // activating version 4 while RESLASTVERSION is 5 updates 0 rows, which the caller can see in
    // the update count.
    @Override
    protected PreparedStatement setupUpdateDocumentActiveVersion( Connection conn,
                                                                  String databasePrefix,
                                                                  DocumentVersion activeVersion,
                                                                  boolean checkIsLast )
        throws SQLException
    {
        String statement = "update " + databasePrefix + "MXCSRESOURCE "
                         + "  set RESACTIVEVERSION = ?,   RESCHARSET = ?,   RESCHANGERGUID = ?,   "
                         + "RESCHANGEDDATE = ?,   RESDESCRIPTION = ?,   RESTITLE = ?,   "
                         + "RESCONTENTHASH = ?,   RESSTATE = ? "
                         + " where RESIDENT = ?";

        // The extra clause adds parameter 10, which is bound further down under the same flag;
        // both places must change together.
        if ( checkIsLast )
            statement += " and RESLASTVERSION = ?";

        PreparedStatement prepared = conn.prepareStatement( statement );

        try
        {
            prepared.setLong( 1, activeVersion.getVersion() );
            prepared.setString( 2, activeVersion.getCharset() );
            CommonDatabase.setUserParameter( prepared, 3, activeVersion.getChanger() );
            CommonDatabase.setDateParameter( prepared, 4, activeVersion.getChangeDate() );
            prepared.setString( 5, activeVersion.getDescription() );
            prepared.setString( 6, activeVersion.getTitle() );
            prepared.setString( 7, activeVersion.getContentHash() );
            prepared.setInt( 8, activeVersion.getState().getIntState() );
            prepared.setLong( 9, activeVersion.getDocumentId() );

            if ( checkIsLast )
                prepared.setLong( 10, activeVersion.getVersion() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Changes only RESLASTVERSION; the active version and its mirrored columns stay as they are.
    @Override
    protected PreparedStatement setupUpdateDocumentLastVersion( Connection conn,
                                                                String databasePrefix,
                                                                long documentId,
                                                                long lastVersion )
        throws SQLException
    {
        // update the last version number
        PreparedStatement prepared = conn.prepareStatement(
                "update " + databasePrefix + "MXCSRESOURCE "
            + "  set RESLASTVERSION = ? where RESIDENT = ? " );

        try
        {
            prepared.setLong( 1, lastVersion );
            prepared.setLong( 2, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Builds the query for the distinct values of one property, the filter's undetermined facet,
    // among ALIVE documents in the given folders or projects, of the given type and passing the
    // filter, ordered by value. The limit strategy adds parts before the select, inside the select
    // and after the order. The filter must not be null, since getFacetsFilter is called on it. The
    // catch of Exception compiles with its rethrow because Java lets only the declared checked
    // exceptions reach it.
    @Override
    protected ExtendedQuery setupFacetsQuery( PowerfulDocumentDatabase database,
                                              LimitAmountStrategy limitAmountStrategy,
                                              long[] folderIDs,
                                              boolean includeProjectSubfolders,
                                              DocumentType type,
                                              VirtualTreeListFilter filter,
                                              String prefix,
                                              int resultLimit )
            throws SeriousStorageException,
                   SQLException
    {
        final String databasePrefix = database.getDatabasePrefix();
        ExtendedQuery query = new ExtendedQuery( database );

        try
        {
            limitAmountStrategy.addResultLimitPreSelect( query, resultLimit );
            query.addQueryPart( "select distinct " );
            limitAmountStrategy.addResultLimitInSelect( query, resultLimit );
            query.addQueryPart( " MAIN_PROP.RSPPVALUE" );

            query.addTable( databasePrefix, "MXCSRESOURCEPROPERTIES MAIN_PROP" );

            // An empty array is turned into null so appendFolderQuery receives the same value for
            // "no folders" in both forms.
            if ( folderIDs != null && folderIDs.length == 0 )
                folderIDs = null;

            query.addTable(databasePrefix, "MXCSRESOURCE DOC");
            if ( includeProjectSubfolders )
                CommonDatabase.appendFolderQuery( "DOC.RESPROJECT", folderIDs, query );
            else
                CommonDatabase.appendFolderQuery( "DOC.RESFOLDER", folderIDs, query );

            // A concrete type adds an equality test; ALL_TEMPLATES adds an in-list of the
            // TONIC_TEMPLATE and DATA_BINDING values written into the SQL as literals; any other
            // type, including null, adds no type condition.
            if ( type != null && type.isConcrete() )
                query.addCondition( "(DOC.RESTYPE = ?)", "and", type.getTypeValue() );
            else if (DocumentType.ALL_TEMPLATES.equals(type))
            {
                query.addCondition("(DOC.RESTYPE in ("
                        + DocumentType.TONIC_TEMPLATE.getTypeValue()
                    + "," + DocumentType.DATA_BINDING.getTypeValue() + "))", "and");
            }

            query.addCondition( "(DOC.RESSTATE = ?)", "and", DocumentVersion.DocumentState.ALIVE.getIntState() );
            // This condition is the only link between DOC and MAIN_PROP; without it the query
            // would pair every document with every property row.
            query.addCondition(  "(DOC.RESIDENT = MAIN_PROP.RSPPIDENT)", "and" );

            // No locale is passed here, unlike the FilterQueryBuilder in buildDocumentsQuery, and
            // buildQuery also gets the extra argument 2.
            FilterQueryBuilder queryBuilder = new FilterQueryBuilder( databasePrefix, false, null );
            queryBuilder.buildQuery( filter, query, "and", 2 );

            String facetName = filter.getFacetsFilter().getUndeterminedFacet();
            // With no undetermined facet the name condition is left out, so the values of all
            // properties of the matching documents are returned.
            if ( facetName != null )
            {
                String normalized = PropertyListFilter.normalizePropertyKey( facetName );
                query.addCondition( "(MAIN_PROP.RSPPNAME = ?)", "and", normalized );

                // The prefix becomes a LIKE pattern with a trailing %, so "ab" matches "abc"; a %
                // or _ inside the prefix also acts as a wildcard. An empty prefix adds no
                // condition.
                if ( prefix != null && prefix.length() > 0 )
                    query.addCondition( "(MAIN_PROP.RSPPVALUE like ?)", "and", prefix + "%" );
            }

            query.addOrderColumn( "MAIN_PROP.RSPPVALUE" );
            limitAmountStrategy.addResultLimitPostSelect( query, resultLimit );
        }
        catch ( Exception except )
        {
            // On any failure the partly built query is closed before the exception goes on, so the
            // caller never receives it.
            query.close( false );
            throw except;
        }

        return query;
    }


    @Override
    protected String getDocumentHeaderQueryFields( Locale locale )
    {
        // A null locale picks the plain list; any locale picks the list with the I18N columns,
        // which then needs the join that buildDocumentsQuery adds for the same locale.
        return (locale==null) ? HEADER_FIELDS : LOCALIZED_HEADER_FIELDS;
    }


    @Override
    protected String getCountDocumentsQueryFields()
    {
        // Select expression for counting documents, counting DOC.RESIDENT from the same DOC table.
        return "count(DOC.RESIDENT)";
    }


    // Adds the select list, tables, conditions and ordering for a document listing to the given
    // query. It returns false and adds nothing when rights are given without LIST_DOCUMENTS; null
    // rights skip that check. A non-null locale adds a left join to the I18N rows of that locale,
    // whose id is bound as a parameter. Folder, type and state conditions follow the same rules as
    // setupFacetsQuery, except that deleted documents can be included and a null filter adds
    // nothing.
    @Override
    protected boolean buildDocumentsQuery( Connection conn,
                                           String databasePrefix,
                                           String headerFields,
                                           Locale locale,
                                           long[] folderIDs,
                                           boolean includeProjectSubfolders,
                                           DocumentType type,
                                           AccessRights rights,
                                           ListFilter filter,
                                           long skipDocumentID,
                                           int amountLimit,
                                           int sortBy,
                                           ExtendedQuery query,
                                           boolean includedDeleted )
            throws SQLException,
                   SeriousStorageException
    {
        if ( rights != null && ! rights.isPermissionGranted( AccessPermission.LIST_DOCUMENTS ) )
            return false;

        query.addQueryPart( headerFields );
        query.addTable( databasePrefix, "MXCSRESOURCE DOC" );
        // The join text is added as query parts right after the DOC table is added, and
        // CommonDatabase.getLocaleID(locale) is bound as the parameter of the RI18NLOCALE test.
        if (locale != null) {
             query.addQueryPart(" left join "
                   + "(select * from ");
             query.addQueryPart(databasePrefix);
             query.addQueryPart("MXCSRESI18N where (RI18NLOCALE=?)) I18N"
                   + " on DOC.RESIDENT = I18N.RI18NIDENT",
                   CommonDatabase.getLocaleID( locale ) );
        }
        // An empty array is turned into null before it reaches appendFolderQuery, as in
        // setupFacetsQuery.
        if ( folderIDs != null && folderIDs.length == 0 )
            folderIDs = null;

        if ( includeProjectSubfolders )
            CommonDatabase.appendFolderQuery( "DOC.RESPROJECT", folderIDs, query );
        else
            CommonDatabase.appendFolderQuery( "DOC.RESFOLDER", folderIDs, query );

        if ( type != null && type.isConcrete() )
            query.addCondition( "(DOC.RESTYPE = ?)", "and", type.getTypeValue() );
        else if ( DocumentType.ALL_TEMPLATES.equals( type ) )
        {
            query.addCondition( "(DOC.RESTYPE in (" + DocumentType.TONIC_TEMPLATE.getTypeValue()
                    + "," + DocumentType.DATA_BINDING.getTypeValue() + "))", "and" );
        }

        // Unless includedDeleted is set, only ALIVE documents are listed.
        if ( ! includedDeleted )
            query.addCondition( "(DOC.RESSTATE = ?)", "and", DocumentVersion.DocumentState.ALIVE.getIntState() );

        if ( filter != null )
        {
            final FilterQueryBuilder queryBuilder = new FilterQueryBuilder( databasePrefix, false, locale );
            queryBuilder.buildQuery( filter, query, "and" );
        }

        // The sign of sortBy gives the direction and its absolute value the column: 3 sorts by
        // RESCREATEDDATE ascending, -3 descending, while 0 or an unmapped code such as 5 adds no
        // sort column. addSortCondition receives the sort column, sortBy > 0 and skipDocumentID.
        final String sortField = getSortField( sortBy );
        addSortCondition( conn, databasePrefix, query, "MXCSRESOURCE", "RESIDENT", true,
                          sortField, sortBy > 0, skipDocumentID );

        if ( sortField != null )
        {
            query.addOrderColumn( sortField );
            query.addQueryPart( sortBy < 0 ? " desc" : " asc" );
        }

        // With a result limit, DOC.RESIDENT descending is added after any sort column as a further
        // ordering key.
        if ( amountLimit > 0 )
            query.addOrderColumn( " DOC.RESIDENT desc " );

        return true;
    }


    // Maps the absolute sort code to a MXCSRESOURCE column; codes 5, 6 and 9 to 13 and all others
    // not listed fall to null. Math.abs(Integer.MIN_VALUE) stays negative, so that code also ends
    // in the default and yields null.
    private String getSortField( int sortBy )
    {
        switch ( Math.abs( sortBy ) )
        {
            case 0:
                return null;

            case 1:
                return "RESNAME";

            case 2:
                return "RESDESCRIPTION";

            case 3:
                return "RESCREATEDDATE";

            case 4:
                return "RESCREATORGUID";

            case 7:
                return "RESCHANGEDDATE";

            case 8:
                return "RESCHANGERGUID";

            case 14:
                return "RESTITLE";

            default:
                return null;
        }
    }


    // Deletes every property row of one document.
    @Override
    protected PreparedStatement setupDeleteProperties( Connection conn,
                                                       String databasePrefix,
                                                       long documentId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
               "delete from " + databasePrefix + "MXCSRESOURCEPROPERTIES" +
               " where RSPPIDENT = ?" );

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Deletes property rows of every document, since the statement has no where clause.
    @Override
    protected PreparedStatement setupDeleteAllProperties( Connection conn, String databasePrefix )
            throws SQLException
    {
        return conn.prepareStatement( "delete from " + databasePrefix + "MXCSRESOURCEPROPERTIES" );
    }


    // Delegates to the generic helper with the resource property table and its id, name and value
    // columns.
    @Override
    protected PreparedStatement setupInsertProperties( Connection conn,
                                                       String databasePrefix,
                                                       long documentId,
                                                       List<PreparedStatementFactory.Property> properties )
            throws SQLException
    {
        return setupInsertProperties( conn, databasePrefix, "MXCSRESOURCEPROPERTIES",
                                      "RSPPIDENT", "RSPPNAME", "RSPPVALUE",
                                      documentId, properties );
    }


    // Deletes only the header row; version, content, property and I18N rows are removed by the
    // statements of setupDeleteDocumentVersions, setupDeleteProperties and setupDeleteI18N.
    @Override
    protected PreparedStatement setupDelete( Connection conn, String databasePrefix, long documentId )
            throws SQLException
    {
        PreparedStatement result = conn.prepareStatement(
                "delete from " + databasePrefix + "MXCSRESOURCE "
            + " where RESIDENT = ? " );

        try
        {
            result.setLong( 1, documentId );
            return result;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( result );
            throw except;
        }
    }


    // Lists all version rows of a document in ascending version order; RSVRVERSION is selected, so
    // rows suit fillVersion with setVersionNumber true.
    @Override
    protected PreparedStatement setupGetDocumentVersions( Connection conn,
                                                          String databasePrefix,
                                                          long documentId,
                                                          AccessRights rights )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
                "select RSVRVERSION, RSVRDESCRIPTION, "
              + "  RSVRCHANGERGUID, "
              + "  RSVRCHANGEDDATE, "
              + "  RSVRCHARSET, RSVRTITLE, RSVRCONTENTHASH, "
              + "  RSVRSTATE "
              +"   from " + databasePrefix +  "MXCSRESOURCEVERSIONS "
              +"   where RSVRIDENT = ? "
              +"   order by RSVRVERSION");

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Reads all properties of one document, including the sequence column RSPPSEQ; there is no
    // order by clause, so the row order is up to the database.
    @Override
    protected PreparedStatement setupGetProperties( Connection conn, String databasePrefix, long documentId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
        "select RSPPNAME, RSPPVALUE, RSPPSEQ from " + databasePrefix + "MXCSRESOURCEPROPERTIES"
            + "  where RSPPIDENT = ? " );

        try
        {
            prepared.setLong( 1, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Same as the other overload but restricted to one name; the name is bound as given, while
    // setupFacetsQuery normalizes its property key with PropertyListFilter.normalizePropertyKey
    // first.
    @Override
    protected PreparedStatement setupGetProperties( Connection conn,
                                                    String databasePrefix,
                                                    long documentId,
                                                    String propertyName )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select RSPPNAME, RSPPVALUE, RSPPSEQ "
            + " from " + databasePrefix + "MXCSRESOURCEPROPERTIES "
            + " where RSPPIDENT = ? and RSPPNAME = ? " );

        try
        {
            prepared.setLong( 1, documentId );
            prepared.setString( 2, propertyName );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    @Override
    protected PreparedStatement setupGetPropertyNames( Connection conn, String databasePrefix )
            throws SQLException
    {
        // Each property name appears once, in sorted order, across all documents.
        return conn.prepareStatement(
            "select distinct RSPPNAME " +
            "from " + databasePrefix + "MXCSRESOURCEPROPERTIES order by RSPPNAME" );
    }


    // Distinct sorted values of one property name across all documents, with no state or folder
    // condition.
    @Override
    protected PreparedStatement setupGetPropertyValues( Connection conn,
                                                        String databasePrefix,
                                                        String propertyName )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
            "select distinct RSPPVALUE from " + databasePrefix + "MXCSRESOURCEPROPERTIES " +
            "where RSPPNAME =  ? " +
            "order by RSPPVALUE" );

        prepared.setString( 1, propertyName );
        return prepared;
    }


    // Reads the compression flag and data of one document, version and content type; the type
    // value must equal the contentTypeValue that setupStoreBlob stored in RSBLTYPE.
    @Override
    protected PreparedStatement setupReadDocumentContent( Connection conn,
                                                          String databasePrefix,
                                                          long documentId,
                                                          long versionNum,
                                                          DocumentContentType type )
            throws SQLException
    {
        String sql = "select RSBLCOMPRESSION, RSBLDATA "
            + "  from " + databasePrefix + "MXCSRESOURCEBLOBS B "
            + " where RSBLIDENT = ? and RSBLVERSION = ? and RSBLTYPE = ? ";
        PreparedStatement prepared = conn.prepareStatement( sql );

        try
        {
            prepared.setLong( 1, documentId );
            prepared.setLong( 2, versionNum );
            prepared.setInt( 3, type.getTypeValue() );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Rewrites header-level columns by document id; the active and last version numbers and the
    // columns that mirror the active version are not part of this update.
    @Override
    protected PreparedStatement setupUpdateDocumentHeader( Connection conn,
                                                           String databasePrefix,
                                                           DocumentHeader header )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
                "update " + databasePrefix + "MXCSRESOURCE "
            + "  set RESNAME = ?,   RESDESCRIPTION = ?,   RESFOLDER = ?,   RESTYPE = ?,   "
            + "RESUSEVERSIONS = ?,   RESTITLE = ? "
            + "  where RESIDENT = ? " );

        try
        {
            prepared.setString( 2, header.getDescription() );
            prepared.setLong( 3, header.getFolderId() );
            prepared.setLong( 4, header.getDocumentType().getTypeValue() );
            // The versioning mode is stored as its ordinal here as in setupStoreHeader, so both
            // writers and fillHeader agree on the encoding.
            prepared.setInt( 5, header.getUseVersions().ordinal() );
            prepared.setString( 6, header.getTitle() );
            prepared.setLong( 7, header.getDocumentId() );

            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Changes only the header description; the version rows keep their own descriptions.
    @Override
    protected PreparedStatement setupUpdateDocumentDescription( Connection conn,
                                                                String databasePrefix,
                                                                long documentId,
                                                                String description )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
                "update " + databasePrefix + "MXCSRESOURCE "
            + "  set RESDESCRIPTION = ? "
            + " where RESIDENT = ? " );

        try
        {
            prepared.setString( 1, description );
            prepared.setLong( 2, documentId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Returns two statements in fixed order, index 0 deleting content rows and index 1 deleting
    // version rows, both comparing the version number with activeVersion through the operator text
    // from comparison.op(), placed into the SQL as is. With an operator "<" and activeVersion 5,
    // versions 1 to 4 are removed from both tables.
    @Override
    protected PreparedStatement[] setupDeleteDocumentVersions( Connection conn,
                                                               String databasePrefix,
                                                               long documentId,
                                                               long activeVersion,
                                                               Comparison comparison )
        throws SQLException
    {
        PreparedStatement[] prepared = new PreparedStatement[2];
        String op = comparison.op();

        try
        {
            prepared[0] = conn.prepareStatement(
                   "delete from " + databasePrefix + "MXCSRESOURCEBLOBS " +
                   " where RSBLIDENT = ? and RSBLVERSION " + op + "?" );

            prepared[1] = conn.prepareStatement(
                   "delete from " + databasePrefix + "MXCSRESOURCEVERSIONS " +
                   " where RSVRIDENT = ? and RSVRVERSION " + op + "?" );

            prepared[0].setLong( 1, documentId );
            prepared[0].setLong( 2, activeVersion );
            prepared[1].setLong( 1, documentId );
            prepared[1].setLong( 2, activeVersion );

            return prepared;
        }
        catch ( SQLException except )
        {
            // Both array slots are closed on failure; a slot whose statement was not yet prepared
            // is still null at that point.
            for ( PreparedStatement p : prepared )
                CommonDatabase.closeQuietly( p );

            throw except;
        }
    }


    // Counts every row in the folder except VERSIONLIST and FOLDER_HASH entries, whatever their
    // state, so a deleted document still makes the folder count as non-empty, unlike the
    // ALIVE-only count in setupHasFolderDocs.
    @Override
    protected PreparedStatement setupCheckFolderEmpty( Connection conn,
                                                       String databasePrefix,
                                                       long folderId )
            throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
                 "select count(*) from " + databasePrefix + "MXCSRESOURCE" +
                 " where (RESFOLDER = ?)" +
                 " and not RESTYPE in (" + DocumentType.VERSIONLIST.getTypeValue() +
                 "," + DocumentType.FOLDER_HASH.getTypeValue() +")");

        try
        {
            prepared.setLong( 1, folderId );
            return prepared;
        }
        catch ( SQLException except )
        {
            CommonDatabase.closeQuietly( prepared );
            throw except;
        }
    }


    // Resources keep no printed status, so this always throws and never returns a statement.
    @Override
    protected PreparedStatement setupWriteDocumentPrinted( Connection conn,
                                                           String databasePrefix,
                                                           long documentId,
                                                           DocumentUser user,
                                                           Date date )
            throws SeriousStorageException
    {
        // resources do not support printed status
        throw new SeriousStorageException( "The document printed information is not supported for resources." );
    }


    // Deletes the localized title and description of one document for one locale id.
    @Override
    protected PreparedStatement setupDeleteI18N( Connection conn, String databasePrefix,
                                                 long documentId, String localeID )
        throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
              "delete from " + databasePrefix + "MXCSRESI18N "
            + "where RI18NIDENT = ? and "
            + "RI18NLOCALE = ?" );

        prepared.setLong( 1, documentId );
        prepared.setString( 2, localeID );
        return prepared;
    }


    // Inserts one localized title and description for a document and locale id; these are the
    // columns that the I18N join in buildDocumentsQuery selects and fillHeader reads when
    // localized, and the locale id must have the form that CommonDatabase.getLocaleID produces
    // there.
    @Override
    public PreparedStatement setupInsertI18N( Connection conn, String databasePrefix,
                                              long documentId, String localeID, String title, String description )
        throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
                "insert into " + databasePrefix + "MXCSRESI18N"
                + "(RI18NIDENT, RI18NLOCALE, RI18NTITLE, RI18NDESCRIPTION) "
                + "values (?, ?, ?, ?)" );

        prepared.setLong( 1, documentId );
        prepared.setString( 2, localeID );
        prepared.setString( 3, title );
        prepared.setString( 4, description );

        return prepared;
    }


    // Lists the I18N rows of all locales for documents in one folder, together with each
    // document's name; the join is an inner join, so documents without I18N rows do not appear.
    @Override
    public PreparedStatement setupListI18N( Connection conn, String databasePrefix, long folderId )
        throws SQLException
    {
        PreparedStatement prepared = conn.prepareStatement(
              "select R.RESNAME, I.* from " + databasePrefix + "MXCSRESOURCE R, "
              + databasePrefix + "MXCSRESI18N I where RESFOLDER=? and RESIDENT=RI18NIDENT" );

        prepared.setLong( 1, folderId );
        return prepared;
    }

}

/*
 * Routes each request for a JDBC prepared statement or query to one of two delegate factories, one
 * for documents and one for resources. The routing key is a document id (zero or above selects
 * documents, negative selects resources), a document type, or an explicit boolean flag for
 * folder-level operations. The delegates and a result-limit strategy are built once in the
 * constructor through overridable create methods, so subclasses can swap any of them. Most methods
 * only forward their arguments. The two list-query builders assemble an ExtendedQuery step by
 * step, closing it whenever building fails.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;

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
 * a factory for all prepared statements, delegating to the document or the resource factory
 */
public class PreparedStatementFactory
{
  /**
   * Serves every id that is zero or above, and folder calls flagged as documents; shared by all
   * calls on this instance.
   */
  private final PreparedStatementFactoryDocuments mDocumentFactory;
  /**
   * Serves negative ids and folder calls flagged as resources.
   */
  private final PreparedStatementFactoryResources mResourceFactory;
  /**
   * Adds the SQL that limits the row count around the select of the documents query and the facets
   * query; it is not used by the count query.
   */
  private final LimitAmountStrategy mLimitAmountStrategy;

  /**
   * Name/value pair handed to setupInsertProperties; the fields are public and mutable, so the
   * getters are only convenience.
   */
  static public class Property
  {
    public String mName;
    public String mValue;

    public Property(String name, String value)
    {
      mName = name;
      mValue = value;
    }

    public String getName()
    {
      return mName;
    }

    public String getValue()
    {
      return mValue;
    }
  }

  /**
   * The three create methods run here, in this order, and subclasses override them to supply
   * dialect-specific delegates or a different limit strategy.
   */
  public PreparedStatementFactory()
  {
    mDocumentFactory = createDocumentFactory();
    mResourceFactory = createResourceFactory();
    mLimitAmountStrategy = createLimitAmountStrategy();
  }

  protected LimitAmountStrategy createLimitAmountStrategy()
  {
    return new DefaultLimitAmountStrategy();
  }

  protected PreparedStatementFactoryDocuments createDocumentFactory()
  {
    return new PreparedStatementFactoryDocuments();
  }

  protected PreparedStatementFactoryResources createResourceFactory()
  {
    return new PreparedStatementFactoryResources();
  }

  /**
   * Zero counts as a document, so id 42 and id 0 go to the document factory and id -7 goes to the
   * resource factory.
   */
  protected boolean isDocument(long documentId)
  {
    return documentId >= 0;
  }

  private boolean isDocument(final DocumentVersion version)
  {
    return isDocument(version.getDocumentId());
  }

  /**
   * Public so callers outside this class can reach delegate methods that have no forwarding method
   * here.
   */
  public PreparedStatementFactoryBase getFactory(long documentId)
  {
    return isDocument(documentId) ? mDocumentFactory : mResourceFactory;
  }

  private PreparedStatementFactoryBase getFactory(final DocumentVersion version)
  {
    return isDocument(version) ? mDocumentFactory : mResourceFactory;
  }

  /**
   * Folder ids carry no document/resource sign, so folder-level operations take the choice from
   * the caller as a flag.
   */
  private PreparedStatementFactoryBase getFactory(boolean isDocumentFolder)
  {
    return isDocumentFolder ? mDocumentFactory : mResourceFactory;
  }

  /**
   * Unlike the long overload, this one fails for a header whose id is -1 instead of routing it to
   * resources, because it goes through isDocument(DocumentHeader).
   */
  private PreparedStatementFactoryBase getFactory(final DocumentHeader documentHeader)
      throws SeriousStorageException
  {
    return isDocument(documentHeader) ? mDocumentFactory : mResourceFactory;
  }

  /**
   * The choice rests on the document type alone, e.g. a type whose isDocument() returns false
   * routes to resources whatever folders are given.
   */
  private PreparedStatementFactoryBase getFactory(final long[] folderIDs,
      final DocumentType documentType)
  {
    return isDocument(folderIDs, documentType) ? mDocumentFactory : mResourceFactory;
  }

  private boolean isDocument(long[] mFolderIDs, DocumentType mDocumentType)
  {
    return mDocumentType.isDocument();
  }

  /**
   * Overridable so a subclass can decide from other header data than the id.
   */
  protected boolean isDocument(final DocumentHeader documentHeader)
      throws SeriousStorageException
  {
    // -1 marks a header without an assigned id
    if (documentHeader.getDocumentId() != -1L)
    {
      return isDocument(documentHeader.getDocumentId());
    }
    throw new SeriousStorageException(
        "Unable to decide whether resource or document: " + documentHeader);
  }

  /**
   * The header must already carry an id other than -1, otherwise SeriousStorageException is thrown
   * before any statement is prepared.
   */
  PreparedStatement setupStoreHeader(final Connection conn, final String databasePrefix,
      final DocumentHeader documentHeader)
      throws SQLException, SeriousStorageException
  {
    return getFactory(documentHeader).setupStoreHeader(conn, databasePrefix, documentHeader);
  }

  PreparedStatement setupReadHeader(Connection conn, String databasePrefix, long documentID)
      throws SQLException
  {
    return getFactory(documentID).setupReadHeader(conn, databasePrefix);
  }

  /**
   * Routing uses the id already set on the header being filled, so the caller must set it before
   * filling, or the same exception is thrown.
   */
  protected void fillHeader(final DocumentHeader documentHeader,
      final ResultSet resultSet,
      final boolean localized)
      throws InvalidArgumentException, InvalidDocumentNameException, SeriousStorageException,
      SQLException
  {
    getFactory(documentHeader).fillHeader(documentHeader, resultSet, localized);
  }

  protected PreparedStatement setupReadLastVersionNumber(final Connection conn,
      final String databasePrefix,
      final long documentID)
      throws SQLException
  {
    return getFactory(documentID).setupReadLastVersionNumber(conn, databasePrefix,
        documentID);
  }

  protected PreparedStatement setupReadActiveVersionNumber(final Connection conn,
      final String databasePrefix,
      final long documentID)
      throws SQLException
  {
    return getFactory(documentID)
        .setupReadActiveVersionNumber(conn, databasePrefix, documentID);
  }

  protected PreparedStatement setupReadLastVersionNumberDirect(final Connection conn,
      final String databasePrefix,
      final long documentID)
      throws SQLException
  {
    return getFactory(documentID).setupReadLastVersionNumberDirect(conn, databasePrefix,
        documentID);
  }

  protected PreparedStatement setupStoreVersion(final Connection conn,
      final String databasePrefix,
      final DocumentVersion documentVersion)
      throws SQLException
  {
    return getFactory(documentVersion).setupStoreVersion(conn, databasePrefix, documentVersion);
  }

  /**
   * attemptNumber and the JDBC type from getBlobType are passed through unchanged; how they affect
   * the binding is up to the chosen delegate.
   */
  public PreparedStatement setupStoreBlob(final Connection conn, final String databasePrefix,
      long documentID,
      long version,
      int contentType, final InputStream content, final Compression compression,
      final int attemptNumber)
      throws SQLException, IOException
  {
    return getFactory(documentID).setupStoreBlob(conn, databasePrefix, documentID, version,
        contentType, content, compression, attemptNumber, getBlobType());
  }

  /**
   * A java.sql.Types constant for the blob column; subclasses can return another type for
   * databases that bind content differently.
   */
  protected int getBlobType()
  {
    return Types.BLOB;
  }

  protected PreparedStatement setupUpdateActiveAndLastVersion(final Connection conn,
      final String databasePrefix,
      final DocumentVersion documentVersion)
      throws SQLException
  {
    return getFactory(documentVersion)
        .setupUpdateActiveAndLastVersion(conn, databasePrefix, documentVersion);
  }

  protected PreparedStatement setupUpdateVersion(final Connection conn,
      final String databasePrefix,
      final DocumentVersion documentVersion)
      throws SQLException
  {
    return getFactory(documentVersion).setupUpdateVersion(conn, databasePrefix, documentVersion);
  }

  /**
   * determines if the given folder contains documents (only a direct check on the given folder,
   * not in the subfolders)
   *
   * @param conn       the db connection
   * @param folderID   the folder which contents should be checked
   * @param isDocument true if the type is document or false if it is of type resource
   *
   * @return the prepared statement
   */
  protected PreparedStatement setupHasFolderDocs(final Connection conn,
      final String databasePrefix,
      final long folderID, final boolean isDocument) throws SQLException
  {
    return getFactory(isDocument).setupHasFolderDocs(conn, databasePrefix, folderID);
  }

  protected PreparedStatement setupGetDocumentNames(final Connection conn,
      final String databasePrefix,
      final long folderID, final boolean isDocument)
      throws SQLException
  {
    return getFactory(isDocument).setupGetDocumentNames(conn, databasePrefix, folderID);
  }

  protected PreparedStatement setupGetDocumentId(final Connection conn,
      final String databasePrefix,
      long folderId, DocumentName name,
      final boolean isDocument)
      throws SQLException
  {
    return getFactory(isDocument).setupGetDocumentId(conn, databasePrefix, folderId, name);
  }

  protected PreparedStatement setupReadVersion(final Connection conn, final String databasePrefix,
      long documentID, long version)
      throws SQLException
  {
    return getFactory(documentID)
        .setupReadVersion(conn, databasePrefix, documentID, version);
  }

  protected void fillVersion(DocumentVersion documentVersion,
      ResultSet resultSet,
      boolean setVersionNumber)
      throws SQLException, InvalidArgumentException, SeriousStorageException
  {
    getFactory(documentVersion).fillVersion(documentVersion, resultSet, setVersionNumber);
  }

  protected PreparedStatement setupUpdateDocumentActiveVersion(final Connection conn,
      final String databasePrefix,
      final DocumentVersion version, final boolean checkIsLast)
      throws SQLException
  {
    return getFactory(version)
        .setupUpdateDocumentActiveVersion(conn, databasePrefix, version, checkIsLast);
  }

  protected PreparedStatement setupUpdateDocumentLastVersion(final Connection conn,
      final String databasePrefix,
      final long documentID, final long version)
      throws SQLException
  {
    return getFactory(documentID)
        .setupUpdateDocumentLastVersion(conn, databasePrefix, documentID, version);
  }

  /**
   * Returns null, with nothing built, when the facets filter is already fully determined, so
   * callers must handle null as "no facet query needed".
   */
  protected ExtendedQuery setupFacetsQuery(final PowerfulDocumentDatabase database,
      final long[] folderIDs,
      final boolean includeProjectSubfolders,
      final DocumentType documentType,
      final VirtualTreeListFilter filter, final String languageCode, final int numFacets)
      throws SeriousStorageException, SQLException
  {
    if (filter.getFacetsFilter().isFullyDetermined())
    {
      return null;
    }
    return getFactory(folderIDs, documentType).setupFacetsQuery(database,
        mLimitAmountStrategy,
        folderIDs, includeProjectSubfolders, documentType, filter, languageCode, numFacets);
  }

  /**
   * Builds a paged documents list in a fixed order: limit pre-select part, "select ", limit
   * in-select part, header fields, the delegate's from/where/order body, limit post-select part,
   * then the read-only suffix. Returns null when the delegate reports it cannot build the query.
   */
  protected ExtendedQuery setupDocumentsQuery(final PowerfulDocumentDatabase database,
      final long[] folderIDs,
      final boolean includeProjectSubfolders, final DocumentType type, final Locale locale,
      final AccessRights rights, final ListFilter listFilter, final long startID,
      final int amount, final int sortOrder, final boolean includeDeleted)
      throws SQLException, SeriousStorageException
  {
    ExtendedQuery query = new ExtendedQuery(database);
    try
    {
      // Some SQL dialects need the limit to wrap the whole select, others put it right after
      // "select", so the strategy gets a hook before and after the keyword.
      mLimitAmountStrategy.addResultLimitPreSelect(query, amount);
      query.addQueryPart("select ");
      mLimitAmountStrategy.addResultLimitInSelect(query, amount);

      // Fields and query body come from the same delegate, so the selected columns match the
      // tables that delegate joins.
      final PreparedStatementFactoryBase factory = getFactory(folderIDs, type);
      String queryFields = factory.getDocumentHeaderQueryFields(locale);
      boolean ok = factory.buildDocumentsQuery(database.getJDBConnection(),
          database.getDatabasePrefix(),
          queryFields, locale, folderIDs, includeProjectSubfolders,
          type,
          rights, listFilter, startID, amount,
          sortOrder, query, includeDeleted);
      // A false result means there is nothing to query; the query is closed without running
      // anything, and null tells the caller to skip execution.
      if (!ok)
      {
        query.close(false);
        return null;
      }
      // The post-select limit must come after the delegate's body, and the read-only suffix goes
      // after it as the last part of the SQL.
      mLimitAmountStrategy.addResultLimitPostSelect(query, amount);
      query.addQueryPart(getForReadOnlySqlPart());
    }
    catch (Exception err)
    {
      // Closing here keeps the statement from leaking on any failure; the rethrow keeps the
      // original exception, and its checked types stay within the declared SQLException and
      // SeriousStorageException.
      query.close(false);
      throw err;
    }
    return query;
  }

  /**
   * @return the "for read-only" sql part (by default an empty string)
   */
  protected String getForReadOnlySqlPart()
  {
    // Empty by default, so nothing is appended; subclasses return a dialect-specific clause.
    return "";
  }

  /**
   * Counts the matching rows by using the same body builder as setupDocumentsQuery with count
   * fields instead of header fields, and without any limit strategy.
   */
  protected ExtendedQuery setupDocumentCountQuery(final PowerfulDocumentDatabase database,
      final long[] folderIDs,
      final boolean includeProjectSubfolders, final DocumentType type,
      final AccessRights rights,
      final ListFilter listFilter, final boolean includeDeleted)
      throws SQLException, SeriousStorageException
  {
    ExtendedQuery query = new ExtendedQuery(database);
    try
    {
      query.addQueryPart("select ");
      final PreparedStatementFactoryBase factory = getFactory(folderIDs, type);
      String countIdent = factory.getCountDocumentsQueryFields();
      // Locale null, startID -1, amount -1 and sortOrder 0 are passed because a count needs no
      // localized columns, paging or ordering.
      boolean ok = factory.buildDocumentsQuery(database.getJDBConnection(),
          database.getDatabasePrefix(),
          countIdent, null, folderIDs, includeProjectSubfolders,
          type,
          rights, listFilter, -1, -1, 0, query, includeDeleted);
      if (!ok)
      {
        // The query is closed on this path; callers get null and must not run anything.
        query.close(false);
        return null;
      }
    }
    catch (Exception err)
    {
      query.close(false);
      throw err;
    }
    return query;
  }

  protected PreparedStatement setupDeleteProperties(final Connection conn,
      final String databasePrefix,
      final long documentID) throws SQLException
  {
    return getFactory(documentID).setupDeleteProperties(conn, databasePrefix, documentID);
  }

  /**
   * Takes no id, so the table is chosen by the flag, and the statement covers all properties of
   * that table.
   */
  protected PreparedStatement setupDeleteAllProperties(final Connection conn,
      final String databasePrefix,
      final boolean isDocument) throws SQLException
  {
    return getFactory(isDocument).setupDeleteAllProperties(conn, databasePrefix);
  }

  /**
   * Each Property in the list supplies a name and value for the single given documentID.
   */
  protected PreparedStatement setupInsertProperties(final Connection conn,
      final String databasePrefix,
      final long documentID, final List<Property> propertiesList)
      throws SQLException
  {
    return getFactory(documentID)
        .setupInsertProperties(conn, databasePrefix, documentID, propertiesList);
  }

  protected PreparedStatement setupDelete(Connection conn, String databasePrefix, long documentID)
      throws SQLException
  {
    return getFactory(documentID).setupDelete(conn, databasePrefix, documentID);
  }

  protected PreparedStatement setupGetDocumentVersions(Connection conn, String databasePrefix,
      long documentID,
      AccessRights rights)
      throws SQLException
  {
    return getFactory(documentID).setupGetDocumentVersions(conn, databasePrefix, documentID, rights);
  }

  protected PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
      long documentID)
      throws SQLException
  {
    return getFactory(documentID).setupGetProperties(conn, databasePrefix, documentID);
  }

  protected PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
      long documentID,
      String propertyName) throws SQLException
  {
    return getFactory(documentID).setupGetProperties(conn, databasePrefix, documentID,
        propertyName);
  }

  protected PreparedStatement setupGetPropertyNames(Connection conn, String databasePrefix,
      boolean isDocument)
      throws SQLException
  {
    return getFactory(isDocument).setupGetPropertyNames(conn, databasePrefix);
  }

  protected PreparedStatement setupGetPropertyValues(Connection conn, String databasePrefix,
      String name,
      boolean isDocument) throws SQLException
  {
    return getFactory(isDocument).setupGetPropertyValues(conn, databasePrefix, name);
  }

  protected PreparedStatement setupReadDocumentContent(Connection conn, final String databasePrefix,
      long documentID,
      long versionNumber, DocumentContentType contentType) throws SQLException
  {
    return getFactory(documentID)
        .setupReadDocumentContent(conn, databasePrefix, documentID, versionNumber, contentType);
  }

  protected PreparedStatement setupUpdateDocumentHeader(Connection conn, String databasePrefix,
      DocumentHeader documentHeader) throws SQLException, SeriousStorageException
  {
    return getFactory(documentHeader).setupUpdateDocumentHeader(conn, databasePrefix,
        documentHeader);
  }

  protected PreparedStatement setupUpdateDocumentDescription(Connection conn,
      String databasePrefix, long documentID,
      String description) throws SQLException
  {
    return getFactory(documentID).setupUpdateDocumentDescription(conn, databasePrefix, documentID,
        description);
  }

  /**
   * Returns several statements, all prepared by the one delegate for this id; comparison decides
   * how versions relate to the given version number.
   */
  protected PreparedStatement[] setupDeleteDocumentVersions(final Connection conn,
      final String databasePrefix,
      final long documentID,
      final long version, final PreparedStatementFactoryBase.Comparison comparison)
      throws SQLException
  {
    return getFactory(documentID)
        .setupDeleteDocumentVersions(conn, databasePrefix, documentID, version, comparison);
  }

  protected PreparedStatement setupCheckFolderEmpty(Connection conn, final String databasePrefix,
      long folderID,
      boolean isDocument) throws SQLException
  {
    return getFactory(isDocument).setupCheckFolderEmpty(conn, databasePrefix, folderID);
  }

  /**
   * The user and date are forwarded to the delegate, which may throw SeriousStorageException while
   * preparing.
   */
  protected PreparedStatement setupWriteDocumentPrinted(Connection conn,
      final String databasePrefix,
      long documentID, final DocumentUser user, final Date date)
      throws SQLException, SeriousStorageException
  {
    return getFactory(documentID)
        .setupWriteDocumentPrinted(conn, databasePrefix, documentID, user, date);
  }

  public PreparedStatement setupDeleteI18N(final Connection conn, final String databasePrefix,
      final long documentId,
      final String languageCode) throws SQLException
  {
    return getFactory(documentId).setupDeleteI18N(conn, databasePrefix, documentId, languageCode);
  }

  public PreparedStatement setupInsertI18N(final Connection conn, final String databasePrefix,
      final long documentId,
      final String languageCode, final String title,
      final String description)
      throws SQLException
  {
    return getFactory(documentId).setupInsertI18N(conn, databasePrefix, documentId, languageCode,
        title, description);
  }

  /**
   * Folder-based like the other flag overloads: the flag picks the table, folderId narrows the
   * listing.
   */
  public PreparedStatement setupListI18N(final Connection conn, final String databasePrefix,
      final boolean isDocument,
      final long folderId) throws SQLException
  {
    return getFactory(isDocument).setupListI18N(conn, databasePrefix, folderId);
  }
}

/*
 * Base for database-specific statement factories of the document store: subclasses implement the
 * abstract setup and fill methods, and this class holds the SQL-building helpers they share.
 * addSortCondition restricts a sorted listing to the rows that follow a given document. To do that
 * it first calls getDocumentAttribute to read that document's sort value. setupInsertProperties
 * builds one multi-row insert for all properties of a document. The helpers keep no state and
 * prepare their statements on the connection the caller passes in.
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

abstract class PreparedStatementFactoryBase
{
  /**
   * SQL comparison operators that a caller picks to compare version numbers, as
   * setupDeleteDocumentVersions does. Each operator is padded with spaces so it can be
   * concatenated straight between a column name and a placeholder.
   */
  enum Comparison {
    EQUAL {
      @Override
      String op()
      {
        return " = ";
      }
    },
    NOT_EQUAL {
      @Override
      String op()
      {
        return " <> ";
      }
    },
    GREATER {
      @Override
      String op()
      {
        return " > ";
      }
    },
    LESS {
      @Override
      String op()
      {
        return " < ";
      }
    },
    NOT_GREATER {
      @Override
      String op()
      {
        return " <= ";
      }
    },
    NOT_LESS {
      @Override
      String op()
      {
        return " >= ";
      }
    };

    /**
     * Returns the operator text with a leading and trailing space, for example " <= " for
     * NOT_GREATER and " >= " for NOT_LESS.
     */
    abstract String op();
  };

  /**
   * Reads one column of one row, found by its ID, and returns it through ResultSet.getObject,
   * which gives null for SQL NULL. fieldName is both the selected expression and the label it is
   * read back by, so it must be a plain column name.
   */
  @SuppressFBWarnings("SECSQLIJDBC")
  protected Object getDocumentAttribute(Connection conn, String databasePrefix, String tableName,
      String columnName, long documentId, String fieldName)
      throws SQLException, SeriousStorageException
  {
    // Builds "select <fieldName> from <databasePrefix><tableName> where <columnName> = ? ". The
    // prefix is glued directly to the table name, so it must carry any separator itself.
    StringBuffer query = new StringBuffer("select ");
    query.append(fieldName);
    query.append(" from ");
    query.append(databasePrefix);
    query.append(tableName + " where " + columnName + " = ? ");

    // Only the document ID is bound as a parameter; the field, table and column names are spliced
    // into the text.
    PreparedStatement prepared = conn.prepareStatement(query.toString());
    try {
      prepared.setLong(1, documentId);

      ResultSet resultSet = prepared.executeQuery();
      try {
        // A missing row means the caller passed an ID with no document behind it, so this throws
        // InvalidArgumentException instead of returning null. A null result therefore always means
        // the column itself is NULL.
        if (!resultSet.next())
          throw new InvalidArgumentException("ID " + documentId
              + " unexpectedly refers to missing document.");
        // Only the first matching row is read; further rows, if any, are ignored.
        return resultSet.getObject(fieldName);
      }
      finally {
        // The result set is closed before the statement, and both are closed in finally blocks
        // even when the lookup throws.
        resultSet.close();
      }
    }
    finally {
      prepared.close();
    }
  }

  /**
   * Adds a condition so that a listing ordered by sortField, then by ID, resumes just after the
   * document skipDocumentID. Example, ascending on NAME with ID column ID, where document 42 has
   * NAME 'B': ((( NAME > ? ) or (NAME is null)) or ((NAME = ?) and (ID > ? ))), with the values
   * 'B', 'B', 42 given for the placeholders in that order.
   */
  protected void addSortCondition(Connection conn, String databasePrefix, ExtendedQuery query,
      String tableName, String idColumnName, boolean negativeIds,
      String sortField, boolean ascending, long skipDocumentID)
          throws SeriousStorageException, SQLException
  {
    // An ID of -1 means there is no position to resume from, so no condition is added.
    if (skipDocumentID == -1)
      return;
    // When we don't use a sort column, use the ID column instead
    String idSort = negativeIds ? " < " : " > ";
    // Without a sort field, the listing is ordered by ID alone, so one ID comparison is enough.
    if (sortField == null)
      query.addCondition("(" + idColumnName + idSort + "?)", "and", skipDocumentID);
    else {
      // Reads the skip document's own sort value with an extra query. This throws if that document
      // no longer exists.
      Object skipValue = getDocumentAttribute(conn, databasePrefix, tableName,
          idColumnName, skipDocumentID, sortField);
      // A NULL sort value cannot be compared with "> ?", so rows are told apart by their null
      // state and then by ID.
      if (skipValue == null) {
        // The condition is opened with addCondition and the "and" connector. The later
        // addQueryPart calls append to that same parenthesised expression, so the parentheses
        // opened here must balance with the closing ones at the end.
        query.addCondition("(", "and");

        // In descending order nulls come before the other values, so every non-null row still
        // follows a null skip value. In ascending order only the later nulls follow.
        if (!ascending)
        {
          query.addQueryPart("(");
          query.addQueryPart(sortField);
          query.addQueryPart(" is not null) or ");
        }

        // Among rows whose sort value is also null, only those past the skip document's ID follow
        // it.
        query.addQueryPart("((");
        query.addQueryPart(sortField);
        query.addQueryPart(" is null) and (" + idColumnName + idSort + "? )))", skipDocumentID);
      } else {
        // The three opening parentheses group the "greater/less" part, the "equal value, later ID"
        // part and the whole condition; they are closed by the fragments that follow.
        query.addCondition("(((", "and");
        query.addQueryPart(sortField);
        // The direction of the value comparison follows the sort order: " > " for ascending and "
        // < " for descending.
        query.addQueryPart(ascending ? " > " : " < ");
        query.addQueryPart("? ) ", skipValue);

        // For ascending queries, null values are even greater than other values
        // and need to be added to the result
        if (ascending)
        {
          query.addQueryPart(" or (");
          query.addQueryPart(sortField);
          query.addQueryPart(" is null)");
        }

        // For rows with the same sort value the ID decides, so the skip value is bound a second
        // time.
        query.addQueryPart(") or ((");
        query.addQueryPart(sortField);
        query.addQueryPart(" = ?) ", skipValue);
        // This final fragment closes every parenthesis opened since the condition was added; the
        // skip document's own ID is the last bound value.
        query.addQueryPart("and (" + idColumnName + idSort + "? )))", skipDocumentID);
      }
    }
  }

  /**
   * The abstract methods below each return a statement for one storage operation; each subclass
   * supplies the SQL for its database.
   */
  protected abstract PreparedStatement setupGetDocumentId(Connection conn,
      String databasePrefix, long folderId, DocumentName documentName)
          throws SQLException;

  /**
   * Builds a statement returning all combinations of names and types for a specified document.
   *
   * @param conn
   * @param databasePrefix
   * @param documentId ID of the document
   * @return Statement selecting name and type of the document
   */
  protected abstract PreparedStatement setupGetDocumentNames(Connection conn,
      String databasePrefix, long documentId)
          throws SQLException;

  protected abstract PreparedStatement setupHasFolderDocs(Connection conn,
      String databasePrefix, long folderID)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateVersion(Connection conn, String databasePrefix, DocumentVersion version)
      throws SQLException;

  protected abstract PreparedStatement setupUpdateActiveAndLastVersion(Connection conn, String databasePrefix,
      DocumentVersion version)
          throws SQLException;

  /**
   * The blob content arrives as an InputStream, which is why this can also throw IOException.
   */
  protected abstract PreparedStatement setupStoreBlob(Connection conn, String databasePrefix,
      long documentId, long versionNumber, int documentContentType, InputStream content,
      Compression compression, int markSupport, int blobType) throws SQLException, IOException;

  protected abstract PreparedStatement setupStoreVersion(Connection conn, String databasePrefix, DocumentVersion version)
      throws SQLException;

  protected abstract PreparedStatement setupReadLastVersionNumberDirect(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  protected abstract PreparedStatement setupReadActiveVersionNumber(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  /**
   * setupReadLastVersionNumberDirect above and this method both take only a document ID; they
   * differ only in the SQL their implementations return.
   */
  protected abstract PreparedStatement setupReadLastVersionNumber(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  /**
   * @precondition documentCursor != null
   * @param header the DocumentHeader to fill
   * @param documentCursor current polled row
   * @throws SQLException (handled by caller)
   * @throws InvalidArgumentException (handled by caller)
   * @throws InvalidDocumentNameException (handled by caller)
   * @throws SeriousStorageException
   */
  protected abstract void fillHeader(DocumentHeader header, ResultSet documentCursor, boolean isSecured)
      throws SQLException, InvalidArgumentException, InvalidDocumentNameException,
      SeriousStorageException;

  protected abstract PreparedStatement setupReadHeader(Connection conn, String databasePrefix)
      throws SQLException;

  protected abstract PreparedStatement setupStoreHeader(Connection conn, String databasePrefix, DocumentHeader header)
      throws SQLException, SeriousStorageException;

  protected abstract PreparedStatement setupReadVersion(Connection conn, String databasePrefix,
      long documentId, long versionNumber)
          throws SQLException;

  /**
   * @precondition documentCursor != null
   *
   * @throws SQLException (handled by caller)
   * @throws InvalidArgumentException (handled by caller)
   */
  protected abstract void fillVersion(DocumentVersion version, ResultSet documentCursor, boolean isSecured)
      throws SQLException, InvalidArgumentException;

  /**
   * activateLastIfLowerThanActual is passed through to the implementation, which decides how it
   * changes the update.
   */
  protected abstract PreparedStatement setupUpdateDocumentActiveVersion(Connection conn, String databasePrefix, DocumentVersion version,
      boolean activateLastIfLowerThanActual)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentLastVersion(Connection conn, String databasePrefix,
      long documentId, long maxVersionNumber) throws SQLException;

  protected abstract ExtendedQuery setupFacetsQuery(PowerfulDocumentDatabase database,
      LimitAmountStrategy strategy, long[] folderIds,
      boolean includeAncestors, DocumentType matchType,
      VirtualTreeListFilter filter, String aggregateColumn, int aggregateType)
      throws SeriousStorageException, SQLException;

  protected abstract String getDocumentHeaderQueryFields(Locale locale);

  protected abstract String getCountDocumentsQueryFields();

  /**
   * @param filter defines the criteria to select matching records
   * @param startId
   *            Startable request offset
   * @param query receives the generated query
   * @return true if any condition was added (which allows skipping query execution in facet
   *         searches when no relevant criteria are specified), false if there where no restricting
   *         conditions
   * @throws SQLException
   */
  protected abstract boolean buildDocumentsQuery(Connection conn, String databasePrefix, String metaTable,
      Locale locale, long[] folderIds, boolean includeAncestors, DocumentType matchType,
      AccessRights accessRights, ListFilter filter, long startId, int requestType,
      int requestOffset, ExtendedQuery query, boolean isPreparedStatement) throws SQLException,
      SeriousStorageException;

  protected abstract PreparedStatement setupDeleteProperties(Connection conn, String databasePrefix, long documentId)
      throws SQLException;

  protected abstract PreparedStatement setupDeleteAllProperties(Connection conn, String databasePrefix)
      throws SQLException;

  /**
   * An implementation can delegate to the concrete overload below by passing its own table and
   * column names.
   */
  protected abstract PreparedStatement setupInsertProperties(Connection connection, String databasePrefix,
      long documentId, List<PreparedStatementFactory.Property> properties) throws SQLException;

  protected abstract PreparedStatement setupDelete(Connection conn, String databasePrefix, long documentId)
      throws SQLException;

  protected abstract PreparedStatement setupGetDocumentVersions(Connection conn, String databasePrefix,
      long documentId, AccessRights accessRights)
          throws SQLException;

  protected abstract PreparedStatement setupGetProperties(Connection conn, String databasePrefix, long documentId)
      throws SQLException;

  protected abstract PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
      long documentId, String propertyName)
          throws SQLException;

  protected abstract PreparedStatement setupGetPropertyNames(Connection conn, String databasePrefix)
      throws SQLException;

  protected abstract PreparedStatement setupGetPropertyValues(Connection conn, String databasePrefix,
      String propertyName)
          throws SQLException;

  /**
   * Builds a prepared statement for reading content data. <br>
   * Ensuring that the returned statement is closed is in the hands of the caller.
   *
   * @param conn
   * @param databasePrefix Prepended to the selected tables
   * @param documentId ID of the document to read from
   * @param contentType Specifies the type of content to read, eg Document content or text content
   * @return Statement providing one or zero result row
   * @throws SQLException Thrown upon any error of the JDBC layer
   */
  protected abstract PreparedStatement setupReadDocumentContent(Connection conn, String databasePrefix,
      long documentId, long versionNumber, DocumentContentType contentType)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentHeader(Connection conn, String databasePrefix,
      DocumentHeader header)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentDescription(Connection conn, String databasePrefix,
      long documentId, String description)
          throws SQLException;

  /**
   * Builds the statements deleting the versions of a document whose version number matches
   * versionNumber according to the given {@link Comparison}.
   */
  protected abstract PreparedStatement[] setupDeleteDocumentVersions(Connection conn, String databasePrefix,
      long documentId, long versionNumber, Comparison comparison) throws SQLException;

  protected abstract PreparedStatement setupCheckFolderEmpty(Connection conn, String databasePrefix, long folderId)
      throws SQLException;

  protected abstract PreparedStatement setupWriteDocumentPrinted(Connection conn, String databasePrefix, long documentID,
      DocumentUser user, Date printDate) throws SQLException, SeriousStorageException;

  protected abstract PreparedStatement setupDeleteI18N(Connection conn, String databasePrefix, long documentId,
      String language)
          throws SQLException;

  /**
   * setupInsertI18N and setupListI18N are public, unlike the other setup methods, so they can be
   * called from outside the package.
   */
  public abstract PreparedStatement setupInsertI18N(Connection conn, String databasePrefix, long documentId,
      String title, String language, String description)
          throws SQLException;

  public abstract PreparedStatement setupListI18N(Connection conn, String databasePrefix, long documentId)
      throws SQLException;

  /**
   * Builds one insert that stores every property as its own row, all under the same document ID.
   * Example with two properties: "insert into <prefix><table>(<ident>,<name>,<value>) values
   * (?,?,?),(?,?,?)" with six values, documentId first in each triple.
   */
  protected PreparedStatement setupInsertProperties(Connection conn, String databasePrefix, String tableName,
      String identFieldName, String nameFieldName, String valueFieldName, long documentId,
      List<PreparedStatementFactory.Property> properties)
          throws SQLException
  {
    // Returns null instead of a statement for a null or empty list, so callers must check before
    // executing.
    if (properties == null)
      return null;
    if (properties.size() <= 0)
      return null;

    // AssembledQuery collects the SQL text together with the values that belong to its
    // placeholders, and prepares the statement only at the end.
    AssembledQuery query = new AssembledQuery();

    // Store properties
    query.addQueryPart("insert into ");
    query.addQueryPart(databasePrefix);
    query.addQueryPart(tableName);
    query.addQueryPart("(");
    query.addQueryPart(identFieldName);
    query.addQueryPart(",");
    query.addQueryPart(nameFieldName);
    query.addQueryPart(",");
    query.addQueryPart(valueFieldName);
    query.addQueryPart(") values ");

    // An iterator is used, not a for-each loop, so hasNext can tell whether a row separator is
    // needed.
    Iterator<PreparedStatementFactory.Property> items = properties.iterator();
    while (items.hasNext())
    {
      PreparedStatementFactory.Property item = items.next();

      // documentId is bound again in every row, because each tuple carries its own three
      // placeholders.
      query.addQueryPart("(?", documentId);
      query.addQueryPart(",?", item.mName);
      query.addQueryPart(",?)", item.mValue);

      // Separators go only between tuples, so the SQL never ends with a trailing comma.
      if (items.hasNext())
        query.addQueryPart(",");
    }

    // The statement is prepared on conn but not executed; executing and closing it is left to the
    // caller.
    return query.getPreparedStatement(conn);
  }
}

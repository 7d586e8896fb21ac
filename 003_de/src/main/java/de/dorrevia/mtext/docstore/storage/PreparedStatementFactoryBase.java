/*
 * Collects the SQL-building code that differs by database behind one abstract base: subclasses
 * implement the many setup and fill methods, and the base supplies a Comparison enum of SQL
 * operators plus three concrete helpers. addSortCondition calls getDocumentAttribute to read the
 * sort value of the document a listing continues after, then adds the resulting condition to the
 * caller's ExtendedQuery. The generic setupInsertProperties builds one multi-row insert.
 * getDocumentAttribute closes its own statement, while setupInsertProperties hands its statement
 * back to the caller.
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

/**
 * This class is responsible for all methods, which are database dependent.
 */
abstract class PreparedStatementFactoryBase {

  /**
   * Maps each comparison to its SQL operator text, which includes surrounding spaces so it can be
   * placed between a column and a placeholder without extra padding; it is passed to
   * setupDeleteDocumentVersions together with a version number.
   */
  enum Comparison {
    EQUAL {
      @Override
      String op() {
        return " = ";
      }
    },
    NOT_EQUAL {
      @Override
      String op() {
        return " <> ";
      }
    },
    GREATER {
      @Override
      String op() {
        return " > ";
      }
    },
    LESS {
      @Override
      String op() {
        return " < ";
      }
    },
    /**
     * NOT_GREATER and NOT_LESS are the inclusive forms, giving <= and >= respectively.
     */
    NOT_GREATER {
      @Override
      String op() {
        return " <= ";
      }
    },
    NOT_LESS {
      @Override
      String op() {
        return " >= ";
      }
    };

    abstract String op();
  }

  /**
   * Returns the raw value of column fieldName from the row whose columnName equals documentId.
   * Table, column and field names are concatenated into the SQL text and must be plain
   * identifiers; only documentId is bound. A missing row raises InvalidArgumentException instead
   * of returning null, so a null result means the column itself holds NULL.
   */
  @SuppressFBWarnings(value = "SECSQLIJDBC")
  protected Object getDocumentAttribute(Connection conn, String databasePrefix, String tableName,
      String columnName, long documentId, String fieldName)
          throws SQLException, SeriousStorageException {
    StringBuffer query = new StringBuffer("select ");
    query.append(fieldName);
    query.append(" from ");
    query.append(databasePrefix);
    // For prefix "DS_", table "DOCS", column "ID" and field "NAME" the text becomes "select NAME
    // from DS_DOCS where ID = ? ".
    query.append(tableName + " where " + columnName + " = ? ");
    PreparedStatement prepared = conn.prepareStatement(query.toString());
    try {
      prepared.setLong(1, documentId);
      ResultSet resultSet = prepared.executeQuery();
      try {
        if (!resultSet.next()) {
          throw new InvalidArgumentException(
              "ID " + documentId + " unexpectedly refers to missing document.");
        }

        // Reading by label works because fieldName is the only item in the select list.
        Object object = resultSet.getObject(fieldName);
        return object;
      } finally {
        resultSet.close();
      }
    } finally {
      prepared.close();
    }
  }

  /**
   * Adds a keyset condition so a listing resumes strictly after document skipDocumentID, ordered
   * by sortField (or by id alone when it is null) with id as tie-breaker. A skipDocumentID of -1
   * leaves the query untouched. The SQL assumes NULL sort values come after all others when
   * ascending and before them when descending.
   */
  protected void addSortCondition(Connection conn, String databasePrefix, ExtendedQuery query,
      String tableName, String idColumnName, boolean negativeIds, String sortField,
      boolean ascending, long skipDocumentID) throws SeriousStorageException, SQLException {
    if (skipDocumentID != -1) {
      // Tie-breaker direction: following rows have larger ids normally and smaller ids when
      // negativeIds is set.
      String idSort = negativeIds ? " < " : " > ";

      if (sortField == null) {
        // With no sort field only the id counts; skipping 42 with positive ids adds (ID > ?) bound
        // to 42.
        query.addCondition("(" + idColumnName + idSort + "?)", "and", skipDocumentID);
      } else {
        // One extra query fetches the skipped document's sort value; it throws if that document
        // has no row.
        Object skipValue = getDocumentAttribute(conn, databasePrefix, tableName, idColumnName,
            skipDocumentID, sortField);

        // Skipped value is NULL. Ascending, only NULL rows with a later id remain; descending,
        // every non-NULL row follows too, giving ((F is not null) or ((F is null) and (ID > ?))).
        if (skipValue == null) {
          // This opening parenthesis keeps the or-branches together under the and connector and is
          // closed by the final ")))".
          query.addCondition("(", "and");

          if (!ascending) {
            query.addQueryPart("(");
            query.addQueryPart(sortField);
            query.addQueryPart(" is not null) or ");
          }

          query.addQueryPart("((");
          query.addQueryPart(sortField);
          query.addQueryPart(" is null) and (" + idColumnName + idSort + "? )))", skipDocumentID);
        } else {
          // Non-NULL value v: a row follows if its value lies beyond v or equals v with a later
          // id. Example ascending, NAME = 'B', skip 42: (((NAME > ? ) or (NAME is null)) or ((NAME
          // = ?) and (ID > ? ))) bound to 'B', 'B', 42.
          query.addCondition("(((", "and");

          query.addQueryPart(sortField);
          query.addQueryPart(ascending ? " > " : " < ");
          query.addQueryPart("? ) ", skipValue);

          // Only ascending adds NULL rows, since in descending order they come before v and are
          // already passed.
          if (ascending) {
            query.addQueryPart(" or (");
            query.addQueryPart(sortField);
            query.addQueryPart(" is null)");
          }

          query.addQueryPart(") or ((");
          query.addQueryPart(sortField);
          // skipValue is bound a second time for the equality test; the id tie-breaker then
          // separates rows sharing v.
          query.addQueryPart(" = ?) ", skipValue);
          query.addQueryPart("and (" + idColumnName + idSort + "? )))", skipDocumentID);
        }
      }
    }
  }

  /**
   * Every method in this dialect-specific group returns a JDBC statement, and whoever receives it
   * is responsible for closing it.
   */
  protected abstract PreparedStatement setupGetDocumentId(Connection conn, String databasePrefix,
      long folderId, DocumentName name) throws SQLException;

  protected abstract PreparedStatement setupGetDocumentNames(Connection conn, String databasePrefix,
      long folderId) throws SQLException;

  protected abstract PreparedStatement setupHasFolderDocs(Connection conn, String databasePrefix,
      long folderId) throws SQLException;

  protected abstract PreparedStatement setupUpdateVersion(Connection conn, String databasePrefix,
      DocumentVersion version) throws SQLException;

  protected abstract PreparedStatement setupUpdateActiveAndLastVersion(Connection conn,
      String databasePrefix, DocumentVersion version) throws SQLException;

  protected abstract PreparedStatement setupStoreBlob(Connection conn, String databasePrefix,
      long documentId, long versionNumber, int blockNumber, InputStream content,
      Compression compression, int size, int compressedSize) throws SQLException, IOException;

  protected abstract PreparedStatement setupStoreVersion(Connection conn, String databasePrefix,
      DocumentVersion version) throws SQLException;

  protected abstract PreparedStatement setupReadLastVersionNumberDirect(Connection conn,
      String databasePrefix, long documentId) throws SQLException;

  protected abstract PreparedStatement setupReadActiveVersionNumber(Connection conn,
      String databasePrefix, long documentId) throws SQLException;

  protected abstract PreparedStatement setupReadLastVersionNumber(Connection conn,
      String databasePrefix, long documentId) throws SQLException;

  protected abstract void fillHeader(DocumentHeader header, ResultSet resultSet,
      boolean withVersions) throws SQLException, InvalidArgumentException,
          InvalidDocumentNameException, SeriousStorageException;

  protected abstract PreparedStatement setupReadHeader(Connection conn, String databasePrefix)
      throws SQLException;

  protected abstract PreparedStatement setupStoreHeader(Connection conn, String databasePrefix,
      DocumentHeader header) throws SQLException, SeriousStorageException;

  protected abstract PreparedStatement setupReadVersion(Connection conn, String databasePrefix,
      long documentId, long versionNumber) throws SQLException;

  protected abstract void fillVersion(DocumentVersion version, ResultSet resultSet,
      boolean withSlave) throws SQLException, InvalidArgumentException;

  protected abstract PreparedStatement setupUpdateDocumentActiveVersion(Connection conn,
      String databasePrefix, DocumentVersion version, boolean documentReferenceExistsWhereClause)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentLastVersion(Connection conn,
      String databasePrefix, long documentId, long versionNumber) throws SQLException;

  protected abstract ExtendedQuery setupFacetsQuery(PowerfulDocumentDatabase database,
      LimitAmountStrategy locLimitAmountStrategy, long[] parentIds, boolean archived,
      DocumentType documentType, VirtualTreeListFilter filter, String language, int facetType)
          throws SeriousStorageException, SQLException;

  protected abstract String getDocumentHeaderQueryFields(Locale locale);

  protected abstract String getCountDocumentsQueryFields();

  protected abstract boolean buildDocumentsQuery(Connection conn, String databasePrefix,
      String selectFields, Locale locale, long[] parentIds, boolean isArchiveQuery,
      DocumentType documentType, AccessRights accessRights, ListFilter filter, long skipDocument,
      int accessCode, int minPropertyCount, ExtendedQuery query, boolean addComponentIds)
      throws SQLException, SeriousStorageException;

  protected abstract PreparedStatement setupDeleteProperties(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  protected abstract PreparedStatement setupDeleteAllProperties(Connection conn,
      String databasePrefix) throws SQLException;

  /**
   * Implementations can delegate to the generic overload at the end of this class, passing their
   * own table and column names.
   */
  protected abstract PreparedStatement setupInsertProperties(Connection conn, String databasePrefix,
      long documentId, List<PreparedStatementFactory.Property> properties) throws SQLException;

  protected abstract PreparedStatement setupDelete(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  protected abstract PreparedStatement setupGetDocumentVersions(Connection conn,
      String databasePrefix, long documentId, AccessRights accessRights) throws SQLException;

  protected abstract PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  protected abstract PreparedStatement setupGetProperties(Connection conn, String databasePrefix,
      long documentId, String propertyName) throws SQLException;

  protected abstract PreparedStatement setupGetPropertyNames(Connection conn, String databasePrefix)
      throws SQLException;

  protected abstract PreparedStatement setupGetPropertyValues(Connection conn, String databasePrefix,
      String propertyName) throws SQLException;

  protected abstract PreparedStatement setupReadDocumentContent(Connection conn,
      String databasePrefix, long documentId, long versionNumber, DocumentContentType contentType)
          throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentHeader(Connection conn,
      String databasePrefix, DocumentHeader documentHeader) throws SQLException;

  protected abstract PreparedStatement setupUpdateDocumentDescription(Connection conn,
      String databasePrefix, long documentId, String description) throws SQLException;

  /**
   * Returns an array of statements rather than one; comparison supplies the operator used against
   * versionNumber.
   */
  protected abstract PreparedStatement[] setupDeleteDocumentVersions(Connection conn,
      String databasePrefix, long documentId, long versionNumber, Comparison comparison)
      throws SQLException;

  protected abstract PreparedStatement setupCheckFolderEmpty(Connection conn, String databasePrefix,
      long folderId) throws SQLException;

  protected abstract PreparedStatement setupWriteDocumentPrinted(Connection conn,
      String databasePrefix, long documentId, DocumentUser printUser, Date printTime)
      throws SQLException, SeriousStorageException;

  protected abstract PreparedStatement setupDeleteI18N(Connection conn, String databasePrefix,
      long documentId, String languageCode) throws SQLException;

  abstract public PreparedStatement setupInsertI18N(Connection conn, String databasePrefix,
      long documentId, String languageCode, String propertyName, String propertyValue)
      throws SQLException;

  abstract public PreparedStatement setupListI18N(Connection conn, String databasePrefix,
      long documentId) throws SQLException;

  /**
   * Builds one insert holding a tuple per property, binding documentID, name and value for each.
   * Null or empty properties return null without preparing anything, so callers must check for
   * null. Example: prefix "P_", table "PROPS" and two properties give insert into
   * P_PROPS(ID,NAME,VALUE) values (?,?,?),(?,?,?) with six bound values.
   */
  protected PreparedStatement setupInsertProperties(Connection aConn, String databasePrefix,
      String tableName, String identFieldName, String nameFieldName, String valueFieldName,
      long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
    if (properties == null) {
      return null;
    }
    if (properties.size() <= 0) {
      return null;
    }

    AssembledQuery query = new AssembledQuery();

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

    Iterator<PreparedStatementFactory.Property> items = properties.iterator();
    while (items.hasNext()) {
      PreparedStatementFactory.Property item = items.next();
      query.addQueryPart("(?", documentID);
      query.addQueryPart(",?", item.mName);
      query.addQueryPart(",?)", item.mValue);

      // The comma goes only between tuples, never after the last one.
      if (items.hasNext()) {
        query.addQueryPart(",");
      }
    }

    // Closing the returned statement falls to the caller.
    return query.getPreparedStatement(aConn);
  }
}

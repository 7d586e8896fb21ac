/*
 * Subclass of DocumentDatabaseResourceProvider that only passes the database to its superclass.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.storage.DocumentDatabase;

public class ContentHubDocumentDatabaseResourceProvider extends DocumentDatabaseResourceProvider {

  public ContentHubDocumentDatabaseResourceProvider(DocumentDatabase database) {
    super(database);
  }

}

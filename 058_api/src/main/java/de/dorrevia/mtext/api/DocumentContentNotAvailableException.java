/*
 * Runtime exception for a document whose content cannot be supplied; it also carries the
 * DocumentContent, which only code in this package can read back.
 */
package de.dorrevia.mtext.api;

public final class DocumentContentNotAvailableException extends DocumentRuntimeException
{
  public DocumentContentNotAvailableException( final String message, final Document document,
                                               final DocumentContent documentContent )
  {
    super( message, document );
    mDocumentContent = documentContent;
  }


  DocumentContent getDocumentContent()
  {
    return mDocumentContent;
  }


  DocumentContent mDocumentContent;
}

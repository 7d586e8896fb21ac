/*
 * Localized exception for an operation on many documents, holding an array of per-document
 * DocumentOperationException reasons along with English and German text and an optional cause.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

import java.util.Arrays;
import java.util.Iterator;

public class DocumentsException extends LocalizedException
{
  private final DocumentOperationException[] mReasons;

  public DocumentsException(DocumentOperationException[] pReasons,
                            String pTechnicalTextEn,
                            String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
    // The array is stored as passed, not copied, so later writes to the caller's array show up in
    // getReasons.
    mReasons = pReasons;
  }

  public DocumentsException(DocumentOperationException[] pReasons,
                            String pTechnicalTextEn,
                            String pTechnicalTextDe,
                            Throwable pCause)
  {
    super(pTechnicalTextEn, pTechnicalTextDe, pCause);
    mReasons = pReasons;
  }

  /**
   * Wraps the array in a fixed-size list view, so the iterator's remove throws
   * UnsupportedOperationException, and a null array makes this call throw NullPointerException.
   */
  public Iterator<DocumentOperationException> getReasons()
  {
    return Arrays.asList(mReasons).iterator();
  }

  // convenience constructors
  public DocumentsException(String pTechnicalTextEn,
                            String pTechnicalTextDe)
  {
    // Passes an empty reasons array, so getReasons yields an empty iterator instead of failing.
    this(new DocumentOperationException[0], pTechnicalTextEn, pTechnicalTextDe);
  }

  public DocumentsException(String pTechnicalTextEn,
                            String pTechnicalTextDe,
                            Throwable pCause)
  {
    this(new DocumentOperationException[0], pTechnicalTextEn, pTechnicalTextDe,
         pCause);
  }

}

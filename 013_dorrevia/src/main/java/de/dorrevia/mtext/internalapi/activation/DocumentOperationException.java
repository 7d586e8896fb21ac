/*
 * Localized exception tied to one document, carrying English and German technical text plus the
 * document it concerns; DocumentsException gathers several of these as its reasons.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.activation.LocalizedException;

public class DocumentOperationException extends LocalizedException
{
  private final DocumentInformation mDocument;

  public DocumentOperationException(DocumentInformation pDocument,
                                    String pTechnicalTextEn,
                                    String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
    mDocument = pDocument;
  }

  public DocumentInformation getDocument()
  {
    return mDocument;
  }
}

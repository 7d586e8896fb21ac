/*
 * Localized failure raised by MTextActivationServer.getPrintDocumentOutput, carrying English and
 * German technical text and no cause.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class GetPrintDocumentOutputException extends LocalizedException
{
  public GetPrintDocumentOutputException(String pTechnicalTextEn,
                                         String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
  }
}

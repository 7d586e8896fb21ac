/*
 * Localized failure from exporting one user, carrying English and German technical text.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class GetExportedUserException extends LocalizedException
{
  public GetExportedUserException(String pTechnicalTextEn, String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
  }
}

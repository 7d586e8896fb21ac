/*
 * Localized failure from exporting several or all users, carrying English and German technical
 * text.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class GetExportedUsersException extends LocalizedException
{
  public GetExportedUsersException(String pTechnicalTextEn, String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
  }
}

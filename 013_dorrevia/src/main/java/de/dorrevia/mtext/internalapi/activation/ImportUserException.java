/*
 * Localized failure raised by MTextActivationServer.importUser, with English and German technical
 * text.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class ImportUserException  extends LocalizedException
{
  public ImportUserException(String pTechnicalTextEn, String pTechnicalTextDe)
  {
    super(pTechnicalTextEn, pTechnicalTextDe);
  }
}

/*
 * Thrown by ProjectActivationInformation.getUpdatePackageContentStructure when package content
 * cannot be read, with a plain and a localized message.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class ReadPackageContentException extends LocalizedException
{
  public ReadPackageContentException(String message, String localizedMessage)
  {
    super(message, localizedMessage);
  }
}

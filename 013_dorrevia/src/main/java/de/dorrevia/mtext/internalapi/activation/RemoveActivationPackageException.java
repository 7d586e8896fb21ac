/*
 * Exception for removing an activation package; it passes both a plain message and a localized
 * message unchanged to LocalizedException.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class RemoveActivationPackageException extends LocalizedException
{
  public RemoveActivationPackageException(String message, String localizedMessage)
  {
    super(message, localizedMessage);
  }
}

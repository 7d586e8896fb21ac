/*
 * Localized exception carrying both a plain and a localized message for a failed user blob load.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.LocalizedException;

public class LoadUserBlobException extends LocalizedException {

    public LoadUserBlobException(String message, String localizedMessage) {
        super(message, localizedMessage);
    }
}

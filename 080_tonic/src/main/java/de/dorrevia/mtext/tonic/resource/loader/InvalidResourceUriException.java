/*
 * Uncategorized exception whose message is the localized invalid-resource-URI text from
 * DOMMessagesService, filled in with the offending URI string.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;

public class InvalidResourceUriException extends UncategorizedException {

    public InvalidResourceUriException(String uri) {
        super(DOMMessagesService.Instance.get().invalidResourceUri(uri));
    }
}

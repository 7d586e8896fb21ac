/*
 * Checked exception signalling that user loading is still pending, carrying the guid string given
 * at construction. globalHandler passes it to a registered UserExceptionHandler. Without one, it
 * logs an error and rethrows it wrapped in a RuntimeException.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class UserLoadPendingException extends Exception {
    private final String mGuid;

    public String getGuid() { return mGuid; }

    public UserLoadPendingException(String guid) {
        mGuid = guid;
    }

    /**
     * UserInformation callers return null after this returns normally.
     */
    public static void globalHandler(UserLoadPendingException e) {
        UserExceptionHandler exceptionHandler = ContextRegistry.getInstance().get(UserExceptionHandler.class);

        if (exceptionHandler != null) {
            exceptionHandler.handleUserLoadPending(e);
        } else {
            // no handler registered: log and fail
            StaticLoggerFactory.getLogger(ResourceLoaderException.class).error("Unhandled user loader exception", e);
            throw new RuntimeException("Unhandled user loader exception", e);
        }
    }
}

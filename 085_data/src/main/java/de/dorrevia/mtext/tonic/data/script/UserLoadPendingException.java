/*
 * Checked exception signalling that user data is still loading, identified by a guid, with a
 * static handler that hands it to the registered UserExceptionHandler.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class UserLoadPendingException extends Exception
{
    private final String mGuid;

    public String getGuid()
    {
        return mGuid;
    }

    public UserLoadPendingException(String guid)
    {
        mGuid = guid;
    }

    public static void globalHandler(UserLoadPendingException e)
    {
        UserExceptionHandler exceptionHandler = ContextRegistry.getInstance().get(UserExceptionHandler.class);

        // With no UserExceptionHandler in the registry the exception is logged and rethrown
        // wrapped in a RuntimeException, so UserInformation's helpers reach their null return only
        // when a handler exists.
        if(exceptionHandler != null)
            exceptionHandler.handleUserLoadPending(e);
        else {
            // throw runtime exception
            StaticLoggerFactory.getLogger(ResourceLoaderException.class).error("Unhandled user loader exception", e);

            throw new RuntimeException("Unhandled user loader exception", e);
        }
    }
}

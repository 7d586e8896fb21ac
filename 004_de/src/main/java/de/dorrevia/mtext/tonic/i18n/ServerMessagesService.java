/*
 * Declares the single server message. Instance.get asks ServiceRegistry for the implementation on
 * every call.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface ServerMessagesService
{
    public class Instance
    {
        public static ServerMessagesService get()
        {
            return ServiceRegistry.getInstance().getService(ServerMessagesService.class);
        }
    }
    
    String noTargetDefined();
}

/*
 * Declares the serialization messages for a resource path that cannot be found, either absolute or
 * relative to a base path. Instance.get asks ServiceRegistry for the implementation on each call.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface SerializationMessagesService
{
    public class Instance
    {
        public static SerializationMessagesService get()
        {
            return ServiceRegistry.getInstance().getService(SerializationMessagesService.class);
        }
    }
    
    String ResourceNotFound_Absolute(String path);
    
    String ResourceNotFound_Relative(String path, String basePath);
}

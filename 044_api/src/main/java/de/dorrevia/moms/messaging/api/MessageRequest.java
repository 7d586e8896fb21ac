/*
 * Request with process info; sending it with a selector map returns a receiver for its typed
 * response.
 */
package de.dorrevia.moms.messaging.api;

import java.util.Map;

public interface MessageRequest<T extends MessageResponse>
{
    String getProcessInfo() throws MomsMessagingException;

    MessageReceiver<T> send(Map<String, String> selector) throws MomsMessagingException;

    boolean isAllowedExecuteOnSameNode();
}

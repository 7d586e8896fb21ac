package de.dorrevia.moms.messaging.api;

/**
 * Request to redeliver an already executed message.
 */
public abstract class RedeliverRequest implements MessageRequest<MessageResponse>
{
    /**
     * Null if the start on another node is allowed or explicitly the node id on which the start is allowed.
     *
     * @return The node id on which the start has to be executed.
     */
    public abstract String getNodeIdWhereStartIsAllowed() throws MomsMessagingException;

    public abstract int getRedeliveryCount() throws MomsMessagingException;

    /**
     * Always false: a redelivered message is never executed on the same node.
     */
    @Override
    public boolean isAllowedExecuteOnSameNode()
    {
        return false;
    }
}

package de.dorrevia.moms.messaging.api;

public abstract class RemoteMessageRequest<T extends MessageResponse> implements MessageRequest<T>
{
    /**
     * Property to identify the request from the outside of the request.
     */
    private final String processInfo;

    /**
     * Stored as given; null is not rejected here.
     */
    public RemoteMessageRequest(String processInfo)
    {
        this.processInfo = processInfo;
    }

    @Override
    public String getProcessInfo()
    {
        return this.processInfo;
    }

    /**
     * Always false: remote requests are never executed on the same node.
     */
    @Override
    public boolean isAllowedExecuteOnSameNode()
    {
        return false;
    }
}

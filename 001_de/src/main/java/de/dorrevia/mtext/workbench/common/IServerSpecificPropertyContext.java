package de.dorrevia.mtext.workbench.common;

import java.util.Properties;

/**
 * Interface that specifies the methods used by the MText {@link CommonPlugin} with which distributions modify code depending on the used MText server distribution. The servers differ e.g., because additional helper libraries are needed to access server-resources or server-specific parameters must be set in the global property context that is used for all connections.
 */
public interface IServerSpecificPropertyContext {
    /**
     * Update the current used global property context instance
     * @param propertyContext
     */
    void setPropertyContext(PropertyContext propertyContext);

    /**
     * Update the system properties relevant for the server distribution
     */
    void updateSystemProperties();

    /**
     * Updates the property context instance with the new JMS and REST properties.
     * 
     * @param jmsProperties
     * @param restProperties
     */
    void setContextProperties(Properties jmsProperties, Properties restProperties);

    /**
     * Callback method that can be used to add server-specific code that is invoked right before the server is trying to connect
     */
    void onServerConnecting();

    /**
     * Callback method invoked when the server is disconnected from the MText application. This method can be used e.g., to clean up authentication-dependent handles
     */
    void onServerDisconnected();

    /**
     * @return True, if multiple user connections are allowed. Otherwise false
     */
    boolean isMultipleConnectionAllowed();

}

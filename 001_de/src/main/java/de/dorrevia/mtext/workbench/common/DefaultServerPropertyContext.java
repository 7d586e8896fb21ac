/*
 * Supplies default server-specific settings. It keeps a replaceable PropertyContext, turns off
 * initial context caching through a system property, and copies the given JMS and REST properties
 * under fixed key paths. The connection callbacks do nothing, and multiple connections are
 * allowed.
 */
package de.dorrevia.mtext.workbench.common;

import java.util.Properties;

/**
 * Default implementation for the IServerSpecificPropertyContext to support multiple connections to MText servers and provide correct handling
 * of the specific properties
 */
public class DefaultServerPropertyContext implements IServerSpecificPropertyContext {
    /**
     * May be null, in which case setContextProperties stores nothing.
     */
    protected PropertyContext mPropertyContext;

    public DefaultServerPropertyContext(PropertyContext propertyContext) {
        mPropertyContext = propertyContext;
    }

    @Override
    public void setPropertyContext(PropertyContext propertyContext) {
        this.mPropertyContext = propertyContext;
    }

    @Override
    public void updateSystemProperties() {
        System.setProperty("dorrevia.env.cacheinitialcontext", "false");
    }

    @Override
    public void setContextProperties(Properties jmsProps, Properties restProps) {
        if (mPropertyContext != null) {
            // The same JMS properties go under both the client EJB and sender notification paths,
            // and the REST properties under both the activation server and MText client paths.
            mPropertyContext.setProperties(new String[] { "MTextServer", "Notification", "ClientEJB" }, jmsProps);
            mPropertyContext.setProperties(new String[] { "MTextServer", "Notification", "Sender" }, jmsProps);
            mPropertyContext.setProperties(new String[] { "MTextClient", "ActivationServer", "Communication", "REST" }, restProps);
            mPropertyContext.setProperties(new String[] { "MTextClient", "MText", "Communication", "REST" }, restProps);
        }
    }

    /**
     * Empty hooks: this default needs no work before connecting or after disconnecting.
     */
    @Override
    public void onServerConnecting() {
    }

    @Override
    public void onServerDisconnected() {
    }

    @Override
    public boolean isMultipleConnectionAllowed() {
        return true;
    }
}

/*
 * Supplies JNDI naming settings for J2EE clients. Subclasses provide the initial context factory
 * and URL package prefixes; setSystemProperties writes them into JVM system properties and
 * setProperties writes them into a caller's environment table. Both go through the NameStrings
 * helpers, which skip null or empty values and replace an existing non-empty entry only when force
 * is true. The other abstract getters give the server-specific lookup names for beans, JMS topics
 * and connection factories.
 */
package de.dorrevia.mtext.clientserver.naming;

import java.util.Hashtable;

public abstract class J2EENameStrings extends NameStrings {

    J2EENameStrings() {
    }

    public void setSystemProperties(boolean force) {
        setSystemProperty("java.naming.factory.initial", getInitialContextFactory(), force);
        setSystemProperty("java.naming.factory.url.pkgs", getNamingUrlPackagePrefixes(), force);
    }

    public void setProperties(Hashtable properties, boolean force) {
        setProperty(properties, "java.naming.factory.initial", getInitialContextFactory(), force);
        setProperty(properties, "java.naming.factory.url.pkgs", getNamingUrlPackagePrefixes(), force);
    }

    // Accessors
    public abstract String getInitialContextFactory();

    public abstract String getNamingUrlPackagePrefixes();

    public abstract String getMTextServerBeanName();

    public abstract String getActivationServerBeanName();

    public abstract String getMTextServerBeanNameShort();

    public abstract String getActivationServerBeanNameShort();

    public abstract String getMTextNotificationTopicName();

    public abstract String getTopicConnectionFactoryName();

    public abstract String getEraserBeanName();

    public abstract String getEraserMonitorBeanName();

    public abstract String getDaemonClientTopicName();

    public abstract String getDaemonClientTopicConnectionFactoryName();

    // Simple accessors
    public boolean staticInitialContextAllowed() {
        // The default is false; a subclass overrides it to allow a static initial context, as the
        // JBoss 7 values do.
        return false;
    }

    // Values

    static String VERSION = "6.15.0";
    
}

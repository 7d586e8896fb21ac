/*
 * Is the web-service counterpart of the J2EE naming strings. Subclasses give the initial context
 * factory and URL package prefixes, and the two setters put them into system properties or into a
 * given environment table, keeping existing non-empty values unless force is set.
 */
package de.dorrevia.mtext.clientserver.naming;

import java.util.Hashtable;

public abstract class WSNameStrings extends NameStrings {

    WSNameStrings() {
    }

    public void setSystemProperties(boolean force) {
        setSystemProperty("java.naming.factory.initial", getInitialContextFactory(), force);
        setSystemProperty("java.naming.factory.url.pkgs", getNamingUrlPackagePrefixes(), force);
    }

    /**
     * Unlike setSystemProperties, this path ignores the de.dorrevia.env.setsystemproperties switch
     * and always writes non-empty values.
     */
    public void setProperties(Hashtable properties, boolean force) {
        setProperty(properties, "java.naming.factory.initial", getInitialContextFactory(), force);
        setProperty(properties, "java.naming.factory.url.pkgs", getNamingUrlPackagePrefixes(), force);
    }

    // Accessors
    public abstract String getInitialContextFactory();

    public abstract String getNamingUrlPackagePrefixes();

}

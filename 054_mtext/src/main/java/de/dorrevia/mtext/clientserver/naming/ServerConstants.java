/*
 * Holds JNDI lookup prefixes, one for JBoss-style names and one for the component environment,
 * plus a global-context key.
 */
package de.dorrevia.mtext.clientserver.naming;

/**
 * <p>
 * Constants for server naming.
 * </p>
 * 
 */
public class ServerConstants
{
    // ============= Constants =============

	public final static String	JNDI_LOOKUP_PREFIX_JBOSS7	= "java:jboss/";
	
    public final static String	JNDI_LOOKUP_PREFIX			= "java:comp/env/";

    public final static String GLOBAL_CONTEXT = "dorrevia.env.globalcontext";
}

/*
 * Supplies fixed default names for reaching the server: the JNDI initial context factory and URL
 * package prefixes, the JMS notification and daemon-client topics with their connection factories,
 * and a REST endpoint URL. They are read through getters on the single shared DEFAULTS instance,
 * while the static setupPartition copies a system property into a JNDI environment table.
 */
package de.dorrevia.mtext.clientserver.naming;

import java.util.Hashtable;

public class DefaultServerNames
{
	/**
	 * The private constructor makes this the only instance, so callers reach the getters through
	 * DEFAULTS.
	 */
	public final static DefaultServerNames	DEFAULTS							= new DefaultServerNames();
	private final static String				INITIAL_CONTEXT_FACTORY				= "org.wildfly.naming.client.WildFlyInitialContextFactory";
	private final static String				NAMING_URL_PACKAGES					= "org.jboss.ejb.client.naming";
	private final static String				MTEXT_NOTIFICATION_TOPIC			= "jms/dorrevia/MTextNotificationTopic";
	private final static String				TOPIC_CONNECTION_FACTORY			= "java:/jms/RemoteConnectionFactory";

	private final static String				DAEMON_CLIENT_TOPIC					= "jms/dorrevia/MTextDCTopic";

	/**
	 * Holds the same name as TOPIC_CONNECTION_FACTORY, so both getters currently resolve to one
	 * factory.
	 */
	private final static String				DAEMON_CLIENT_TOPIC_CONNECTION_FACTORY	= "java:/jms/RemoteConnectionFactory";

	private final static String				ENDPOINT_URL						= "http://localhost:8080";
	private final static String				SERVER_PARTITION_PROPERTY			= "jboss.partition.name";
	private final static String				JNP_PARTITIONNAME					= "jnp.partitionName";

	private DefaultServerNames()
	{

	}

	public String getDefaultInitialContextFactory()
	{
		return INITIAL_CONTEXT_FACTORY;
	}

	public String getDefaultNamingUrlPackages()
	{
		return NAMING_URL_PACKAGES;
	}

	public String getDefaultTopicConnectionFactoryName()
	{
		return TOPIC_CONNECTION_FACTORY;
	}

	public String getDefaultNotificationTopicName()
	{
		return MTEXT_NOTIFICATION_TOPIC;
	}

	public String getDefaultDaemonClientTopicName()
	{
		return DAEMON_CLIENT_TOPIC;
	}

	public String getDefaultDaemonClientTopicConnectionFactoryName()
	{
		return DAEMON_CLIENT_TOPIC_CONNECTION_FACTORY;
	}

	public String getRESTEndpointUrl()
	{
		return ENDPOINT_URL;
	}

	/**
	 * 
	 * Copies the server partition name, if set, into the environment as jnp.partitionName.
	 * 
	 * @param environment
	 */
	public static void setupPartition(Hashtable environment)
	{
		String partition = null;

		// Under a security manager System.getProperty can throw; the catch leaves partition null,
		// so the environment is left unchanged.
		try
		{
			partition = System.getProperty(SERVER_PARTITION_PROPERTY);
		}
		catch (Exception e)
		{
			// property not readable, no partition is set
		}

		// The guard skips the put when the property is unset, because Hashtable throws on a null
		// value.
		if (partition != null)
		{
			environment.put(JNP_PARTITIONNAME, partition);
		}
	}

}

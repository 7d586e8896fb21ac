/*
 * Looks up JMS topic connection factories and topics through a JNDI InitialContext that is built
 * on the first lookup from the config map and reused until close. When a factory lookup fails and
 * the name starts with java:/jms/ or java:jms/, provideConnectionFactory retries under
 * java:jboss/exported/jms/.
 */
package de.dorrevia.mtext.jms;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.jms.JMSException;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicSession;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TopicConnectionFactoryProvider implements AutoCloseable {

	private final Map<?, ?> mConfig;
	private InitialContext mInitialContext;

	public TopicConnectionFactoryProvider(final Map<?, ?> pConfig) {
		mConfig = pConfig;
	}

	private InitialContext getInitialContext() throws NamingException {
		if (mInitialContext == null) {
			final Hashtable<?, ?> environment = getInitialContextEnvironment();
			mInitialContext = new InitialContext(environment);
		}
		return mInitialContext;
	}

	/**
	 * A null config gives a null environment, a Hashtable config is returned as is, and any other
	 * map is copied into a new Hashtable.
	 */
	protected Hashtable<?, ?> getInitialContextEnvironment() {
		if (mConfig == null) {
			return null;
		} else if (mConfig instanceof Hashtable) {
			return (Hashtable<?, ?>) mConfig;
		} else {
			final Hashtable<Object, Object> environment = new Hashtable<>();
			environment.putAll(mConfig);
			return environment;
		}
	}

	@SuppressFBWarnings("SECLDAPI")
	public TopicConnectionFactory provideConnectionFactory(final String pJmsDestinationPrefix) {
		InitialContext iniCtx = null;
		try {
			iniCtx = getInitialContext();
			return (TopicConnectionFactory) iniCtx.lookup(pJmsDestinationPrefix);
		} catch (final NamingException pEx) {
			// For example, "java:/jms/Factory" matches "java:/jms/" and is retried as
			// "java:jboss/exported/jms/Factory".
			final String startsWith = startsWith(pJmsDestinationPrefix, "java:/jms/", "java:jms/");
			// iniCtx is still null when building the context itself failed, so there is nothing to
			// retry with.
			if (iniCtx == null || startsWith == null) {
				throw new IllegalStateException(pEx);
			}

			// retry under the JBoss exported namespace
			final String destination = "java:jboss/exported/jms/"
					+ pJmsDestinationPrefix.substring(startsWith.length());
			try {
				return (TopicConnectionFactory) iniCtx.lookup(destination);
			} catch (final NamingException pEx2) {
				// ignore
			}
			// The retry's exception is dropped, and the first lookup failure is reported instead.
			throw new IllegalStateException(pEx);
		}
	}

	/**
	 * Returns the first alternative that is a prefix of value, or null if none is.
	 */
	private String startsWith(final String value, final String... alternatives) {
		for (final String alternative : alternatives) {
			if (value.startsWith(alternative)) {
				return alternative;
			}
		}
		return null;
	}

	@SuppressFBWarnings("SECLDAPI")
	public Topic provideTopic(final TopicSession pSession, final String pJmsDestination)
			throws JMSException, NamingException {
		// pSession is not used; the topic comes from JNDI alone.
		final InitialContext iniCtx = getInitialContext();
		return (Topic) iniCtx.lookup(pJmsDestination);
	}

	@Override
	public void close() throws NamingException {
		// If no lookup ever ran, no context exists and close does nothing.
		if (mInitialContext != null) {
			mInitialContext.close();
		}
	}
}

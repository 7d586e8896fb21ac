/*
 * Holds the JBoss 7 naming values as a single shared instance. Each bean lookup name is built
 * once, when the class loads, by putting the default EAR name into the {0} slot of a pattern with
 * MessageFormat. The EAR name is a fixed prefix plus the inherited VERSION. The getters only
 * return these precomputed strings. The short and full bean-name getters return the same string,
 * and both JMS topics use one connection factory name.
 */
package de.dorrevia.mtext.clientserver.naming;

import java.text.MessageFormat;

public class J2EENameStringsJBoss7 extends J2EENameStrings {

    // Non-Instantiable
    private J2EENameStringsJBoss7() {
    }

    // Values
    public static final J2EENameStringsJBoss7 VALUES = new J2EENameStringsJBoss7();

    /**
     * With VERSION at 6.15.0 this gives MTextServer-JBoss7-6.15.0. VERSION is not final, so this
     * is not a compile-time constant and is set during class initialization; the formatted fields
     * below use it and must stay declared after it.
     */
    private static final String DEFAULT_EAR_NAME = "MTextServer-JBoss7-" + VERSION;

    private static final String INITIAL_CONTEXT_FACTORY = "org.jboss.naming.remote.client.InitialContextFactory";

    private static final String NAMING_URL_PACKAGES = "org.jboss.ejb.client.naming";

    /**
     * {0} is the EAR name and the part after ! is the remote interface. Because the pattern is
     * public, it can also be formatted with an EAR name other than the default.
     */
    public static final String MTEXT_SERVER_BEAN_PATTERN = "{0}/mtextServerBean/MTextServerTalkBean!de.dorrevia.mtext.server.ejbcomm.MTextServerTalk";
    /**
     * For example, this gives
     * MTextServer-JBoss7-6.15.0/mtextServerBean/MTextServerTalkBean!de.dorrevia.mtext.server.ejbcomm.MTextServerTalk.
     */
    private static final String MTEXT_SERVER_BEAN = MessageFormat.format(MTEXT_SERVER_BEAN_PATTERN,
            DEFAULT_EAR_NAME);

    public static final String ACTIVATION_SERVER_BEAN_PATTERN = "{0}/mtextServerBean/MTextActivationServerTalkBean!de.dorrevia.mtext.server.ejbcomm.MTextActivationServerTalk";
    private static final String ACTIVATION_SERVER_BEAN = MessageFormat.format(ACTIVATION_SERVER_BEAN_PATTERN,
            DEFAULT_EAR_NAME);

    /**
     * Unlike the two server patterns, the eraser patterns are private, so only the default EAR
     * name is ever formatted into them.
     */
    private static final String ERASER_BEAN_PATTERN = "{0}/mtextServerBean/EraserBean!de.dorrevia.mtext.eraser.ejb.api.EraserEJB";
    private static final String ERASER_BEAN = MessageFormat.format(ERASER_BEAN_PATTERN, DEFAULT_EAR_NAME);

    private static final String ERASER_MONITOR_BEAN_PATTERN = "{0}/mtextServerBean/EraserMonitorBean!de.dorrevia.mtext.eraser.ejb.api.EraserMonitorEJB";
    private static final String ERASER_MONITOR_BEAN = MessageFormat.format(ERASER_MONITOR_BEAN_PATTERN,
            DEFAULT_EAR_NAME);

    private static final String MTEXT_NOTIFICATION_TOPIC = "jms/dorrevia/MTextNotificationTopic";
    private static final String TOPIC_CONNECTION_FACTORY = "jms/RemoteConnectionFactory";

    private static final String DAEMON_CLIENT_TOPIC = "jms/dorrevia/MTextDCTopic";
    /**
     * This is the same JNDI name as TOPIC_CONNECTION_FACTORY, so both topics look up one factory.
     */
    private static final String DAEMON_CLIENT_TOPIC_CONNECTION_FACTORY = "jms/RemoteConnectionFactory";

    // Accessors
    @Override
    public String getInitialContextFactory() {
        return INITIAL_CONTEXT_FACTORY;
    }

    @Override
    public String getNamingUrlPackagePrefixes() {
        return NAMING_URL_PACKAGES;
    }

    @Override
    public String getMTextServerBeanName() {
        return MTEXT_SERVER_BEAN;
    }

    @Override
    public String getActivationServerBeanName() {
        return ACTIVATION_SERVER_BEAN;
    }

    @Override
    public String getActivationServerBeanNameShort() {
        // JBoss 7 has no separate short form, so the full lookup name is returned.
        return ACTIVATION_SERVER_BEAN;
    }

    @Override
    public String getMTextServerBeanNameShort() {
        return MTEXT_SERVER_BEAN;
    }

    @Override
    public String getMTextNotificationTopicName() {
        return MTEXT_NOTIFICATION_TOPIC;
    }

    @Override
    public String getTopicConnectionFactoryName() {
        return TOPIC_CONNECTION_FACTORY;
    }

    @Override
    public String getEraserBeanName() {
        return ERASER_BEAN;
    }

    @Override
    public String getEraserMonitorBeanName() {
        return ERASER_MONITOR_BEAN;
    }

    @Override
    public String getDaemonClientTopicName() {
        return DAEMON_CLIENT_TOPIC;
    }

    @Override
    public String getDaemonClientTopicConnectionFactoryName() {
        return DAEMON_CLIENT_TOPIC_CONNECTION_FACTORY;
    }

    @Override
    public boolean staticInitialContextAllowed() {
        return true;
    }
}

/*
 * Holds the JNDI and JMS settings of the notification client: initial context factory, URL package
 * prefixes, provider URL, connection factory and topic names, credentials and the
 * exception-listener switch. Values come from system properties in the constructor, then from a
 * context section path or a flat Properties set. In both sources, a missing key keeps the current
 * value. JMSCommunication reads them through the getters, and equals/hashCode make equal settings
 * map to one shared JMSCommunication.
 */
package de.dorrevia.notifications.client.jms;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.notifications.CommunicationOptions;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextHelper;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class JMSCommunicationOptions extends CommunicationOptions {
    public static final String SECTION_NFY      = "Notification";

    private static final String INITIAL_CONTEXT_FACTORY = "InitialContextFactory";
    
    private static final String NAMING_URL      = "NamingUrl";

    private static final String PROVIDER_URL    = "ProviderUrl";
    /**
     * A provider URL equal to this word, in any case, makes useSystemDefaults true.
     * JMSCommunication then passes null instead of building a naming environment.
     */
    private static final String SYSTEM_DEFAULT  = "SystemDefault";
    
    private static final String CONNECTION_FACTORY  = "ConnectionFactory";
    
    private static final String NOTIFICATION_TOPIC    = "NotificationTopic";
    
    private static final String NOTIFICATION_USER     = "java.messaging.security.principal";
    
    private static final String NOTIFICATION_PASSWORD = "java.messaging.security.credentials";

    private static final String HANDLE_JMS_EXCEPTION  = "HandleJMSException";

    public static final String SECTION_CLIENTEJB = "ClientEJB";

    private String mInitialContextFactory = "";

    private String mNamingUrl = "";

    /**
     * Null by default. setProperties and readFromContext keep null when no ProviderUrl key is
     * given.
     */
    private String mProvidingUrl = null;
    
    private String mNotificationTopicName = "dorrevia/MTextNotificationTopic";

    private String mTopicConnectionFactory = "dorrevia/MTextTopicConnectionFactory";
    
    private String mNotificationUser;

    private String mNotificationPassword;
    
    /**
     * Default-Wert für {@link #mHandleJMSException}.
     */
    private boolean mHandleJMSException = true;

    /**
     * Lower-cased names of the seven keys that the setters read themselves, used by
     * isLocalProperty. SystemDefault and HandleJMSException are not among them.
     */
    private static final Set LOCAL_PROPERTY_NAMES = new HashSet();
    
    static {
        LOCAL_PROPERTY_NAMES.add(INITIAL_CONTEXT_FACTORY.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(NAMING_URL.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(PROVIDER_URL.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(CONNECTION_FACTORY.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(NOTIFICATION_TOPIC.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(NOTIFICATION_USER.toLowerCase());
        LOCAL_PROPERTY_NAMES.add(NOTIFICATION_PASSWORD.toLowerCase());
    }

    /**
     * Takes the initial context factory and URL package prefixes from the standard javax.naming
     * system properties, falling back to built-in class names.
     */
    public JMSCommunicationOptions() {
        // setze die gegenwärtigen Standardwerte.
        setInitialContextFactory(System.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"));
        setNamingUrl(System.getProperty(javax.naming.Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces"));
    }

    /**
     * The lookup is case-insensitive because the set stores lower-case names and the name is
     * lowered before the check.
     */
    protected boolean isLocalProperty(String name) {
        return LOCAL_PROPERTY_NAMES.contains(name.toLowerCase());
    }

    /**
     * Settings live at rootSection, then "Notification", then "ClientEJB". The same three-part
     * path is built again in setProperties and toString.
     */
    protected String[] getContextSection(String rootSection) {
        return new String[]{rootSection, SECTION_NFY, SECTION_CLIENTEJB};
    }

    /**
     * Uses the inherited mContext. After the typed settings, entries of the section are gathered
     * into additional properties stored under rootSection.
     */
    public void readFromContext(String rootSection) {
        String[] sectionPath = getContextSection(rootSection);
        
        readFromContext(rootSection, sectionPath, mContext);

        Properties additional = new Properties();
        Options.addPropertiesFromSection(mContext, additional, rootSection, sectionPath);
        setAdditionalProperties(rootSection, additional);
    }
    
    /**
     * Each key name is built from the section path, and when a key is absent the current field
     * value is passed as the default, so earlier values survive.
     */
    public void setProperties(String rootSection, Properties properties) {
        String[] sectionPath = {rootSection, SECTION_NFY, SECTION_CLIENTEJB};
        
        setInitialContextFactory(properties.getProperty(getPropertyName(sectionPath, INITIAL_CONTEXT_FACTORY), mInitialContextFactory));
        setNamingUrl(properties.getProperty(getPropertyName(sectionPath, NAMING_URL), mNamingUrl));
        setProviderUrl(properties.getProperty(getPropertyName(sectionPath, PROVIDER_URL), mProvidingUrl));
        mTopicConnectionFactory = properties.getProperty(getPropertyName(sectionPath, CONNECTION_FACTORY), mTopicConnectionFactory);
        mNotificationTopicName = properties.getProperty(getPropertyName(sectionPath, NOTIFICATION_TOPIC), mNotificationTopicName);
        setNotificationUser(properties.getProperty(getPropertyName(sectionPath, NOTIFICATION_USER), mNotificationUser));
        setNotificationPassword(properties.getProperty(getPropertyName(sectionPath, NOTIFICATION_PASSWORD), mNotificationPassword));

        try {
            // The current flag is the default text, and environment variables are resolved before
            // conversion. Text that is not a valid boolean sets the flag to true, not back to its
            // previous value.
            String value = properties.getProperty(getPropertyName(sectionPath, HANDLE_JMS_EXCEPTION), String.valueOf(mHandleJMSException));
            mHandleJMSException = ContextHelper.convertToBoolean(ContextHelper.resolveEnvVars(value));
        } catch (ContextBooleanFormatException e) {
            // auf Standardwert zurücksetzen
            mHandleJMSException = true;
        }

        // Passes the whole properties set as additional properties, under the name built for an
        // empty key in this section.
        setAdditionalProperties(getPropertyName(sectionPath, ""), properties);
    }
        
    /**
     * Erlaubt das Einlesen der Optionen über einen selbsterzeugten Kontext.
     * 
     * @param rootSection Pfad wo die Komponente im Kontext liegt, z.B. "CACHING".
     * @param sectionPath Pfade zu den relevanten Sektionen in aufeinanderfolgender Tiefe, z.B. {"MTEXT", "CACHING"}.
     * @param context Der Kontext.
     */
    public void readFromContext(String rootSection, String[] sectionPath, Context context) {
        setInitialContextFactory(context.getString(sectionPath, INITIAL_CONTEXT_FACTORY, mInitialContextFactory));
        setNamingUrl(context.getString(sectionPath, NAMING_URL, mNamingUrl));
        setProviderUrl(context.getString(sectionPath, PROVIDER_URL, mProvidingUrl));
        mTopicConnectionFactory = context.getString(sectionPath, CONNECTION_FACTORY, mTopicConnectionFactory);
        mNotificationTopicName = context.getString(sectionPath, NOTIFICATION_TOPIC, mNotificationTopicName);
        setNotificationUser(context.getString(sectionPath, NOTIFICATION_USER, mNotificationUser));
        setNotificationPassword(context.getString(sectionPath, NOTIFICATION_PASSWORD, mNotificationPassword));

        try {
            // Unlike setProperties, no environment-variable resolution is applied here. A
            // malformed value again falls back to true.
            mHandleJMSException = context.getBoolean(sectionPath, HANDLE_JMS_EXCEPTION, mHandleJMSException);
        } catch (ContextBooleanFormatException e) {
            // auf Standardwert zurücksetzen
            mHandleJMSException = true;
        }

        Properties additional = new Properties();
        Options.addPropertiesFromSection(context, additional, rootSection, sectionPath);
        setAdditionalProperties(rootSection, additional);
    }

    public void setInitialContextFactory(String value) {
        mInitialContextFactory = value;
    }
    
    public String getInitialContextFactory() {
        return mInitialContextFactory;
    }

    public void setNamingUrl(String value) {
        mNamingUrl = value;
    }
    
    public String getNamingUrl() {
        return mNamingUrl;
    }

    public void setProviderUrl(String value) {
        mProvidingUrl = value;
    }
    
    public String getProviderUrl() {
        return mProvidingUrl;
    }

    /**
     * Liefert zurück, ob die Standard-Context-Optionen des Rechners verwendet werden.
     *  
     * @return <code>true</code> Wenn die Standard-Context-Optionen des Rechners verwendet werden. <code>false</code> sonst.
     */
    public boolean useSystemDefaults() {
        // equalsIgnoreCase returns false for null, so the default null provider URL means a naming
        // environment is built.
        return SYSTEM_DEFAULT.equalsIgnoreCase(mProvidingUrl);
    }

    public String getNotificationTopicName() {
        return mNotificationTopicName;
    }
    
    public String getTopicConnectionFactory() {
        return mTopicConnectionFactory;
    }
    
    public void setNotificationTopicName(String topicName) {
        mNotificationTopicName = topicName;
    }

    public void setTopicConnectionFactory(String factoryName) {
        mTopicConnectionFactory = factoryName;
    }

    public String getNotificationUser() {
        return mNotificationUser;
    }

    public void setNotificationUser(String notificationUser) {
        // An empty name is stored as null, so an empty entry in a configuration counts as no user,
        // and the connection is created without credentials.
        mNotificationUser = (notificationUser != null && notificationUser.length() > 0) ? notificationUser : null;
    }

    /**
     * Null and empty both yield null. Otherwise, the stored text is tried as an encoded password,
     * and the stored text itself is returned when decoding gives null or throws a runtime
     * exception.
     */
    public String getNotificationPassword() {
        if (mNotificationPassword == null || mNotificationPassword.length() == 0) {
            return null;
        } else {
            // Versuch die verschlüsselte Version zu lesen!
            try {
                String result = PasswordEncryptor.decode(mNotificationPassword);
                return (result == null) ? mNotificationPassword : result;
            } catch (NumberFormatException e) {
                return mNotificationPassword;
            } catch (RuntimeException e) {
                return mNotificationPassword;
            }
        }
    }

    public void setNotificationPassword(String notificationPassword) {
        mNotificationPassword = notificationPassword;
    }

    /**
     * Path example: rootPath "MTEXT" gives "MTEXT.Notification.ClientEJB". A non-empty password is
     * shown as eight asterisks, and an empty or null one as an empty string.
     */
    public String toString(String rootPath) {
        StringBuffer result = new StringBuffer();
        String path = rootPath + '.' + SECTION_NFY + '.' + SECTION_CLIENTEJB;
        prop2String(result, path, INITIAL_CONTEXT_FACTORY,  mInitialContextFactory);
        prop2String(result, path, NAMING_URL,               mNamingUrl);
        prop2String(result, path, PROVIDER_URL,             mProvidingUrl);
        prop2String(result, path, CONNECTION_FACTORY,       mTopicConnectionFactory);
        prop2String(result, path, NOTIFICATION_TOPIC,       mNotificationTopicName);
        prop2String(result, path, NOTIFICATION_USER,        mNotificationUser);
        prop2String(result, path, NOTIFICATION_PASSWORD,    StringUtilities.isEmpty(mNotificationPassword) ? "" : "********");
        return result.toString();
    }

    /**
     * Combines the superclass hash with the seven connection fields, treating null as 0. These
     * fields match those compared in equals, so equal options hash alike as keys of the registry
     * in JMSCommunication.
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mInitialContextFactory == null) ? 0 : mInitialContextFactory.hashCode());
        result = prime * result + ((mNamingUrl == null) ? 0 : mNamingUrl.hashCode());
        result = prime * result + ((mNotificationPassword == null) ? 0 : mNotificationPassword.hashCode());
        result = prime * result + ((mNotificationTopicName == null) ? 0 : mNotificationTopicName.hashCode());
        result = prime * result + ((mNotificationUser == null) ? 0 : mNotificationUser.hashCode());
        result = prime * result + ((mProvidingUrl == null) ? 0 : mProvidingUrl.hashCode());
        result = prime * result + ((mTopicConnectionFactory == null) ? 0 : mTopicConnectionFactory.hashCode());
        return result;
    }

    /**
     * The stored password text is compared as stored, not after decoding. The class check comes
     * after super.equals, so a subclass instance is never equal to this class.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final JMSCommunicationOptions other = (JMSCommunicationOptions)obj;
        if (mInitialContextFactory == null) {
            if (other.mInitialContextFactory != null)
                return false;
        } else if (!mInitialContextFactory.equals(other.mInitialContextFactory))
            return false;
        if (mNamingUrl == null) {
            if (other.mNamingUrl != null)
                return false;
        } else if (!mNamingUrl.equals(other.mNamingUrl))
            return false;
        if (mNotificationPassword == null) {
            if (other.mNotificationPassword != null)
                return false;
        } else if (!mNotificationPassword.equals(other.mNotificationPassword))
            return false;
        if (mNotificationTopicName == null) {
            if (other.mNotificationTopicName != null)
                return false;
        } else if (!mNotificationTopicName.equals(other.mNotificationTopicName))
            return false;
        if (mNotificationUser == null) {
            if (other.mNotificationUser != null)
                return false;
        } else if (!mNotificationUser.equals(other.mNotificationUser))
            return false;
        if (mProvidingUrl == null) {
            if (other.mProvidingUrl != null)
                return false;
        } else if (!mProvidingUrl.equals(other.mProvidingUrl))
            return false;
        if (mTopicConnectionFactory == null) {
            if (other.mTopicConnectionFactory != null)
                return false;
        } else if (!mTopicConnectionFactory.equals(other.mTopicConnectionFactory))
            return false;
        return true;
    }

    public boolean isHandleJMSException() {
        return mHandleJMSException;
    }
}

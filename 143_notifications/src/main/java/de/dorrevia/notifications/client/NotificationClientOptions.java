/*
 * Holds two option sets, one for the JMS receiving communication and one for the JMS sender, and
 * fills both with the same defaults from DefaultServerNames at construction. readContext and the
 * loadFromContext overloads then read values from a Context, and setProperties passes a copy of
 * the properties with lowercased keys. Every loadFromContext overload ends in the Context-based
 * one; the deprecated ones drop their boolean argument.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.mtext.clientserver.naming.DefaultServerNames;
import de.dorrevia.mtext.util.misc.AbstractOptions;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.util.context.Context;

import java.util.Map;
import java.util.Properties;

public class NotificationClientOptions extends AbstractOptions
{
    public static final String SECTION_NOTIFICATION = "Notification";

    protected JMSCommunicationOptions mEjbClientOptions;
    protected JMSSenderOptions mEjbSenderOptions;


    public NotificationClientOptions()
    {
        mEjbClientOptions = new JMSCommunicationOptions();
        mEjbSenderOptions = new JMSSenderOptions();
        // Runs in the constructor, so any later readContext or setProperties call sees the
        // defaults already in place.
        setDefaults();
    }


    //
    //  Go through an options structure and fills data from context.
    //
    public void readContext(String rootSection, String[] defaultsSection, Context context)
    {
        // For each option set the defaults section is read before the root section; with a null
        // defaults section only the root section is read.
        if (defaultsSection != null)
        {
            mEjbClientOptions.readFromContext(rootSection, defaultsSection, context);
        }
        mEjbClientOptions.readContext(rootSection, context);
        if (defaultsSection != null)
        {
            mEjbSenderOptions.readFromContext(rootSection, defaultsSection, context);
        }
        mEjbSenderOptions.readContext(rootSection, context);
    }


    /**
     * Property keys are lowercased before they are passed to the client and sender options.
     */
    public void setProperties(String rootSection, Properties properties)
    {
        // Null properties change nothing. Example: a key "TopicName" reaches both option sets as
        // "topicname"; if two keys differ only in case, which value survives depends on the
        // Properties iteration order.
        if (properties != null)
        {
            Properties lowercase = new Properties();
            for (Map.Entry e : properties.entrySet())
            {
                Object key = e.getKey();
                lowercase.put(key.toString().toLowerCase(), e.getValue());
            }
            mEjbClientOptions.setProperties(rootSection, lowercase);
            mEjbSenderOptions.setProperties(rootSection, lowercase);
        }
    }


    //
    //  Return options for EJB client connection.
    //
    public JMSCommunicationOptions getClientOptions()
    {
        return mEjbClientOptions;
    }


    public JMSSenderOptions getSenderOptions()
    {
        return mEjbSenderOptions;
    }


    /**
     * setRootDefaults is ignored and no defaults section is used.
     */
    @Deprecated(forRemoval = true)
    public void loadFromContext(String resourceLocator, String rootSection, boolean setRootDefaults)
    {
        loadFromContext(resourceLocator, null, rootSection);
    }


    public void loadFromContext(String resourceLocator, String rootSection)
    {
        loadFromContext(resourceLocator, null, rootSection);
    }


    @Deprecated(forRemoval = true)
    public void loadFromContext(String resourceLocator, String[] defaultsSection, String rootSection,
                                boolean setRootContext)
    {
        // locateContext resolves the locator; if that yields null, the Context overload returns
        // without changing anything.
        loadFromContext(locateContext(resourceLocator), defaultsSection, rootSection);
    }


    public void loadFromContext(String resourceLocator, String[] defaultsSection, String rootSection)
    {
        loadFromContext(locateContext(resourceLocator), defaultsSection, rootSection);
    }


    @Deprecated(forRemoval = true)
    public void loadFromContext(Context context, String[] defaultsSection,
                                String rootSection, boolean setRootDefaults)
    {
        loadFromContext(context, defaultsSection, rootSection);
    }


    public void loadFromContext(Context context, String[] defaultsSection,
                                String rootSection)
    {
        // A null context leaves the current values, defaults included, untouched.
        if (context == null)
        {
            return;
        }
        readContext(rootSection, defaultsSection, context);
    }


    public String toString(String rootPath)
    {
        // The two strings are joined directly, client options first.
        return mEjbClientOptions.toString(rootPath) + mEjbSenderOptions.toString(rootPath);
    }


    /**
     * Both option sets get the same four naming and topic values; calling this again resets only
     * these four settings.
     */
    public void setDefaults()
    {
        mEjbSenderOptions.setInitialContextFactory(DefaultServerNames.DEFAULTS.getDefaultInitialContextFactory());
        mEjbSenderOptions.setNamingUrl(DefaultServerNames.DEFAULTS.getDefaultNamingUrlPackages());
        mEjbSenderOptions.setNotificationTopicName(DefaultServerNames.DEFAULTS.getDefaultNotificationTopicName());
        mEjbSenderOptions.setTopicConnectionFactory(DefaultServerNames.DEFAULTS.getDefaultTopicConnectionFactoryName());

        mEjbClientOptions.setInitialContextFactory(DefaultServerNames.DEFAULTS.getDefaultInitialContextFactory());
        mEjbClientOptions.setNamingUrl(DefaultServerNames.DEFAULTS.getDefaultNamingUrlPackages());
        mEjbClientOptions.setNotificationTopicName(DefaultServerNames.DEFAULTS.getDefaultNotificationTopicName());
        mEjbClientOptions.setTopicConnectionFactory(DefaultServerNames.DEFAULTS.getDefaultTopicConnectionFactoryName());
    }
}

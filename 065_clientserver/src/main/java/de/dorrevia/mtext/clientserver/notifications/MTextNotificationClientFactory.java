/*
 * Creates notification clients through a replaceable factory object. createNotificationClient
 * makes the default factory on first use under the class lock, then calls newClientInstance
 * outside the lock. setFactory lets a subclass take over creation. The default factory returns a
 * LocalNotificationClient when notifications are local only, and otherwise an
 * MTextNotificationClient.
 */
package de.dorrevia.mtext.clientserver.notifications;

import de.dorrevia.mtext.clientserver.notifications.local.LocalNotificationClient;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.notifications.client.jms.NotificationClientCommunicationFactory;

public class MTextNotificationClientFactory {
    /**
     * Created lazily by createNotificationClient unless setFactory supplied one first.
     */
    private static MTextNotificationClientFactory FACTORY;

    protected MTextNotificationClient newClientInstance(JMSCommunicationOptions options,
            JMSSenderOptions senderOptions)
            throws NotificationClientException {
        // The local-only check runs on every call, so each new client follows the mode in force at
        // the time it is created.
        if (NotificationClientCommunicationFactory.isNotificationLocalOnly()) {
            return new LocalNotificationClient(options, senderOptions);
        }

        return new MTextNotificationClient(options, senderOptions);
    }

    protected MTextNotificationClientFactory() {
    }

    public static MTextNotificationClient createNotificationClient(JMSCommunicationOptions communicationOptions,
            JMSSenderOptions senderOptions) throws NotificationClientException {
        MTextNotificationClientFactory factory;
        synchronized (MTextNotificationClientFactory.class) {
            if (FACTORY == null) {
                FACTORY = new MTextNotificationClientFactory();
            }
            factory = FACTORY;
        }
        // Called outside the lock, so creating clients is not serialized; only picking the factory
        // is.
        return factory.newClientInstance(communicationOptions, senderOptions);
    }

    public static void setFactory(MTextNotificationClientFactory factory) {
        FACTORY = factory;
    }

}

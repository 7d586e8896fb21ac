/*
 * Keeps one subscription to a JMS notification topic for each distinct option set, and hands the
 * body of every received bytes message to all registered message processors. open registers a
 * processor; the first one triggers setupPTP, which looks up the connection factory and topic
 * through JNDI and creates the connection and subscriber. run is the receive loop: it blocks on
 * the subscriber, fans out each body, and after a loss clears the fields and retries once a second
 * until terminate removes the last processor. The connection and subscriber fields are shared by
 * run, open, terminate and the JMS exception listener.
 */
package de.dorrevia.notifications.client.jms;

import de.dorrevia.mtext.clientserver.naming.DefaultServerNames;
import de.dorrevia.mtext.jms.TopicConnectionFactoryProvider;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.CommunicationOptions;
import de.dorrevia.notifications.client.ClientMessageProcessor;

import jakarta.jms.BytesMessage;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicSession;
import jakarta.jms.TopicSubscriber;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

public class JMSCommunication implements Communication, Runnable {
    private static final String LOG_PREFIX = "JMSCommunication: ";

    /**
     * Registered processors, guarded by this. It going from empty to one entry opens the
     * connection, and back to empty ends the instance.
     */
    private final ArrayList<ClientMessageProcessor> mClientList = new ArrayList<ClientMessageProcessor>();

    private JMSCommunicationOptions mOptions;

    private TopicConnection mConnection;

    private TopicSubscriber mSubscriber;

    /**
     * Set only in terminate, under the lock, and never cleared, so a terminated instance stays
     * terminated. It is volatile so that isConnected can read it without the lock.
     */
    private volatile boolean mTerminated;

    /**
     * Countdown that thins out reconnect logging: only a pass that finds it at 0 logs, then it is
     * reloaded with RECONNECT_LOGGING_INTERVAL.
     */
    private int mReconnectRetries;

    private JMSCommunication() {
        // Instanz direkt erzeugen ist nicht erlaubt.
    }

    /**
     * Registry keyed by JMSCommunicationOptions equals/hashCode, so separate option objects with
     * equal settings share one instance. A key must not be changed while it is stored, or its hash
     * no longer matches its bucket.
     */
    private static final HashMap<JMSCommunicationOptions, JMSCommunication> INSTANCES = new HashMap<JMSCommunicationOptions, JMSCommunication>(); 

    /**
     * Returns the shared instance for these options, creating it on first use. A new instance has
     * no options of its own until configure is called, and setupPTP and
     * getInitialContextEnvironment rely on mOptions being set.
     */
    public static JMSCommunication getInstance(JMSCommunicationOptions options) {
        synchronized (INSTANCES) {
            JMSCommunication result = INSTANCES.get(options);
            if (result == null) {
                result = new JMSCommunication();
                INSTANCES.put(options, result);
            }
            return result;
        }
    }
    
    /**
     * Builds the JNDI environment for the factory provider. It returns null instead of a table
     * when the provider URL is the SystemDefault marker.
     */
    protected Hashtable getInitialContextEnvironment() {
        if (mOptions.useSystemDefaults()) {
            return null;
        } else {
            Hashtable environment = new Hashtable();
    
            String initialContextFactory = mOptions.getInitialContextFactory();
            if (!StringUtilities.isEmpty(initialContextFactory)) {
                environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
            }
            
            // Always set, even when empty. mNamingUrl starts as "" or a system property value and
            // keeps its current value when a key is missing.
            environment.put(Context.URL_PKG_PREFIXES, mOptions.getNamingUrl());
            
            String providerUrl = mOptions.getProviderUrl();
            // Hashtable rejects null values, so the provider URL, which is null by default, is
            // only added when present.
            if (providerUrl != null) {
                environment.put(Context.PROVIDER_URL, providerUrl);
            }
            
            DefaultServerNames.setupPartition(environment);
            
            // Added last, so any additional property with the same key overrides the entries set
            // above, including those from setupPartition.
            Properties addProp = mOptions.getAdditionalProperties();
            if (addProp != null) {
                environment.putAll(addProp);
            }
            
            return environment;
        }
    }

    /**
     * Casts to JMSCommunicationOptions, so any other options type throws ClassCastException. It
     * always reports 0.
     */
    public int configure(CommunicationOptions options) {
        mOptions = (JMSCommunicationOptions)options;
        return 0;
    }
    
    public int execute() {
        return 0;
    }
    
    /**
     * Logs at priority 2 and adds the naming details for NamingException, and the error code and
     * linked exception for JMSException.
     */
    private void reportException(String message, Exception e) {
        Debug.reportException(LOG_PREFIX + message, e, 2);
        if (e instanceof NamingException) {
            NamingException ne = (NamingException)e;
            Debug.message(LOG_PREFIX + "Explanation: " + ne.getExplanation(), 2);
            Debug.message(LOG_PREFIX + "Resolved: " + ne.getResolvedName(), 2);
            Debug.message(LOG_PREFIX + "Remaining: " + ne.getRemainingName(), 2);
        }
        if (e instanceof JMSException) {
            JMSException me = (JMSException)e;
            Debug.message(LOG_PREFIX + "JMS Error Code: " + me.getErrorCode(), 2);
            Exception e2 = me.getLinkedException();
            if (e2 != null) {
                Debug.message(LOG_PREFIX + "Linked exception: " + e2.getClass().getName() + ":" + e2.getMessage(), 2);
            }
        }
    }
    
    /**
     * 120 passes. Trace: a failing pass at 0 logs and reloads to 120, the next 120 passes count
     * down to 0 without logging, and pass 122 logs again. With the 1-second sleep, that is at
     * least about 121 seconds between failure logs.
     */
    private static final int RECONNECT_LOGGING_INTERVAL = 30 * 4;

    /**
     * Loops until terminate has set mTerminated. Each pass either tries to reconnect (no
     * subscriber) or waits for one message, so the loop needs no timer of its own.
     */
    public void run() {
        for (;;) {
            // Disconnected branch. The one-second sleep happens before the termination check, so
            // terminate can take up to a second to end this loop.
            if (mSubscriber == null) {
                try {
                    
                    // Kurze Pause.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore....
                }
                
                synchronized (this) {
                    if (mTerminated) {
                        break;
                    }
                }

                // The attempt and its failure are logged only on passes where the countdown is 0.
                // A success is logged on every pass.
                if (mReconnectRetries == 0) {
                    Debug.message("Re-attempting to connect to the JMS notification queue.", 2);
                }
                
                // Wir sind nach wie vor disconnected - also wieder verbinden.
                try {
                    setupPTP();
                    Debug.message("Successfully connected to the JMS notification queue.", 2);
                } catch (Exception e) {
                    if (mReconnectRetries == 0) {
                        reportException("Failed to connect to the JMS notification topic.", e);
                    }
                }

                // Runs after success as well as failure. A later loss calls resetConnection, which
                // sets the countdown back to 0, so the first retry after each loss is logged.
                if (mReconnectRetries == 0) {
                    mReconnectRetries = RECONNECT_LOGGING_INTERVAL;
                } else {
                    mReconnectRetries--;
                }
            } else {
                Message message;
                try {
                    // Blocks without a timeout. Closing the subscriber from terminate, or its
                    // connection from the exception listener, makes it return null or throw, which
                    // wakes this thread.
                    message = mSubscriber.receive();
                } catch (JMSException e) {
                    synchronized (this) {
                        if (mTerminated) {
                            break;
                        }
                    }
                    
                    reportException("JMS connection lost. Trying to reconnect.", e);
                    
                    // Clearing the fields makes the next pass pause and reconnect. If the
                    // exception listener already ran, the connection is closed already.
                    closeConnection(mConnection, mSubscriber);
                    resetConnection();
                    continue;
                }
                
                // Same shutdown check as for an exception. Without it, a receive ended by
                // terminate would be taken for a lost connection and trigger a reconnect.
                if (message == null) {
                    // MessageConsumer is closed (closeConnection was called)
                    
                    synchronized (this) {
                        if (mTerminated) {
                            break;
                        }
                    }

                    Debug.message("JMS connection has been closed. Trying to reconnect.", 2);
                    
                    closeConnection(mConnection, mSubscriber);
                    resetConnection();
                    continue;
                }
                
                // Only bytes messages are delivered. Other message types, or a read failure, leave
                // data null, and the message is skipped.
                byte[] data = null;
                if (message instanceof BytesMessage) {
                    try {
                        // The body length is a long and is cast to int. The whole body is read
                        // into one array.
                        int size = (int)((BytesMessage)message).getBodyLength();
                        data = new byte[size];
                        ((BytesMessage)message).readBytes(data);
                        
                        // read all data, we can acknowledge the message
                        message.acknowledge();
                    } catch (JMSException e) {
                        Debug.reportException("Receive notification error.(JMSException)", e);
                        data = null;
                    }
                }
    
                if (data != null) {
                    // Copies the list under the lock, so processors can open or terminate while a
                    // message is being dispatched, and processMessage runs without holding this
                    // lock.
                    List<ClientMessageProcessor> clientList = new ArrayList<ClientMessageProcessor>();
                    synchronized (this) {
                        clientList.addAll(mClientList);
                    }
                    
                    for (int i = 0; i < clientList.size(); i++) {
                        // Each processor gets its own stream over the same array, so one processor
                        // reading to the end does not leave an empty stream for the next.
                        ByteArrayInputStream input = new ByteArrayInputStream(data);
                        try {
                            clientList.get(i).processMessage(input);
                        } catch (RuntimeException e) {
                            Debug.reportException("Notification processing error.", e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clearing the subscriber is what sends run into its reconnect branch. The countdown is reset
     * so the first attempt is logged.
     */
    private void resetConnection() {
        mSubscriber = null;
        mConnection = null;
        mReconnectRetries = 0;
    }

    /**
     * Returns 1 when this call was the first registration and a connection was attempted, 0 when
     * processors were already registered, and -1 when the connection failed and ignoreConnectError
     * is false. In that last case the processor is not added.
     */
    public int open(ClientMessageProcessor processor, boolean ignoreConnectError) {
        int result = 0;
        
        synchronized (this) {
            if (mClientList.isEmpty()) {
                // Jetzt müssen wir uns ans topic hängen.
                
                try {
                    setupPTP();
                    Debug.message(LOG_PREFIX + "Successfully connected to the JMS notification queue.", 4);
                } catch (Exception ex) {
                    reportException("Failed to connect to the JMS notification queue.", ex);
                    if (!ignoreConnectError) {
                        return -1;
                    }
                }
                
                // Also reached when the connection failed and the error is ignored. The processor
                // is still registered, and run retries while mSubscriber is null.
                result = 1;
            }
            
            mClientList.add(processor);
            
            return result;
        }
    }

    /**
     * Creates the connection, optional exception listener, non-transacted session and subscriber,
     * and stores the connection and subscriber in the shared fields. It throws on failure, and
     * callers decide whether to log or retry.
     */
    private void setupPTP() throws JMSException, NamingException {

        // Only the provider is closed at the end of this block. The connection, session and
        // subscriber created through it stay open.
        try (TopicConnectionFactoryProvider provider = new TopicConnectionFactoryProvider(getInitialContextEnvironment())) {
            TopicConnectionFactory connectionFactory = provider.provideConnectionFactory(mOptions.getTopicConnectionFactory());
            
            String user     = mOptions.getNotificationUser();
            String pwd      = mOptions.getNotificationPassword();
            // A null user, which setNotificationUser also produces for an empty string, selects
            // the factory method without credentials.
            if (user == null) {
                mConnection = connectionFactory.createTopicConnection();
            } else {
                mConnection = connectionFactory.createTopicConnection(user, pwd);
            }
            
            // The listener only closes the connection. That ends the blocked receive in run, which
            // then clears the fields and reconnects.
            if (mOptions.isHandleJMSException()) {
                try {
                    // Captured in a final local because mConnection is replaced on every
                    // reconnect, and a listener from an earlier connection must not close a newer
                    // one.
                    final TopicConnection listenedConnection = mConnection;
                    mConnection.setExceptionListener(new ExceptionListener() {
                        public void onException(JMSException ex) {
                            // Called by the JMS provider, concurrently with run(); it closes only
                            // the connection it was set on and leaves clearing the fields to run().
                            reportException("JMS connection lost. Trying to reconnect.", ex);
        
                            // Verbindung wurde unter uns weg gerissen.
                            closeConnection(listenedConnection, null);
                        }
                    });
                } catch (IllegalStateException | jakarta.jms.IllegalStateException e) {
                    // Listener konnte nicht gesetzt werden - ignorieren.
                }
            }
    
            // A failure in this block closes whatever was created, clears the fields and rethrows.
            // A failure while creating the connection itself propagates without this cleanup.
            try {
                TopicSession session = mConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    
                Topic topic = provider.provideTopic(session, mOptions.getNotificationTopicName());
                
                mSubscriber = session.createSubscriber(topic);
                // Under JMS, a stopped connection delivers no messages, so start is called last,
                // once the subscriber exists.
                mConnection.start();
            } catch (JMSException ex) {
                closeConnection(mConnection, mSubscriber);
                resetConnection();
                throw ex;
            }
        }
    }

    /**
     * Removes the processor. Only when none remain does it mark the instance terminated, drop it
     * from the registry and close the connection, so a later getInstance with equal options builds
     * a fresh instance.
     */
    public void terminate(ClientMessageProcessor processor) {
        boolean disconnect = false;
        
        synchronized (this) {
            mClientList.remove(processor);

            disconnect = mClientList.isEmpty();

            // Der Worker-Thread erkennt, dass es keinen Client mehr gibt - und darf sich nicht mehr neu verbinden.
            if (disconnect) {
                // Wir werden die Instanz nicht mehr verwenden. Sie wird sich auch nicht mehr
                // neu verbinden. Sie ist aus der Instanzliste zu entfernen.
                synchronized (INSTANCES) {
                    INSTANCES.remove(mOptions);
                }
                
                mTerminated = true;
            }
        }
        
        if (disconnect) {
            // disconnect!
            TopicConnection connection  = mConnection;
            TopicSubscriber subscriber  = mSubscriber; 
            
            closeConnection(connection, subscriber);
            resetConnection();
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the later steps run. Either
     * argument may be null.
     */
    protected void closeConnection(TopicConnection connection, TopicSubscriber subscriber) {
        // Je nachdem wo der Fehler passiert ist - treten im Anschluß noch weitere Probleme auf.

        try {
            // The listener is detached first, so errors raised while this connection is being torn
            // down are not handed to onException.
            if (connection != null) {
                connection.setExceptionListener(null);
            }
        } catch (JMSException e) {
            reportException("Error removing connection exception listener", e);
        }

        try {
            if (subscriber != null) {
                subscriber.close();
            }
        } catch (JMSException e) {
            reportException("Error closing JMS subscriber", e);
        }
        
        // A failed stop is not logged. close is attempted next in any case.
        try {
            if (connection != null) {
                connection.stop();
            }
        } catch (JMSException e) {
            // ignore
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (JMSException e) {
            reportException("Error closing JMS connection", e);
        }
    }
    
    /**
     * Reads the fields without the lock. It is true only while the instance is not terminated and
     * a connection and subscriber exist, which setupPTP sets together.
     */
    public boolean isConnected() {
        // der Workerthread ... war Erfolgreich
        return !mTerminated && mConnection != null && mSubscriber != null;
    }
}

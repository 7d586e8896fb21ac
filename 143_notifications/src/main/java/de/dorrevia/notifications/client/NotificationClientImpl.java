/*
 * Connects a notification client over JMS and delivers incoming events to listeners. The
 * constructor runs init, which opens a receiving Communication when client options are given and
 * then installs the request creator. Listeners live in a per-instance list and in a static list
 * shared by all instances, so notify reaches one client's listeners and notifyAll reaches every
 * instance's. register and unregister give local components ids and post SET or REMOVE link
 * requests, each through a fresh Sender that is closed afterwards and carries the secret hash
 * current at that moment. Incoming XML add/remove-component messages update a map of remote
 * clients that is guarded by its own monitor.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.logging.Log;
import de.dorrevia.mtext.util.misc.NamedThread;
import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.NotificationEventImpl;
import de.dorrevia.notifications.api.CommandId;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.api.RemoteClientInfo;
import de.dorrevia.notifications.api.client.NotificationClient;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.api.client.NotificationClientNotificationException;
import de.dorrevia.notifications.api.client.NotificationClientRegisterException;
import de.dorrevia.notifications.api.client.NotificationClientSendCommandException;
import de.dorrevia.notifications.api.client.NotificationClientUnregisterException;
import de.dorrevia.notifications.api.client.NotificationListener;
import de.dorrevia.notifications.api.client.NotificationListener2;
import de.dorrevia.notifications.api.client.NotificationListener3;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.notifications.client.jms.NotificationClientCommunicationFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class NotificationClientImpl extends AbstractNotificationClient implements NotificationClient
{
    protected static final int REGISTERED_AS_HASHMAP_SIZE = 50;

    /**
     * Static, so it spans every instance; the synchronized wrapper makes each single add, remove
     * or toArray call atomic, and the same listener added twice appears twice.
     */
    private static List<NotificationListener> ALL_LISTENERS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Every access locks on this list; delivery copies it to an array under the lock and calls
     * listeners outside it, so a listener may add or remove listeners while being notified.
     */
    ArrayList<NotificationListener> mList;
    JMSCommunicationOptions mClientOptions;
    JMSSenderOptions mSenderOptions;
    /**
     * Stays null when no client options were given or the factory failed; isConnected and
     * terminate check for null.
     */
    Communication mComm;
    /**
     * Set by setupRequestCreator during init; register and unregister dereference it.
     */
    RequestCreator mRequestCreator;
    /**
     * Maps each registered component to its registration id. register, unregister and
     * getRegisteredComponents synchronize on this map.
     */
    private final HashMap<ComponentId, Integer> mRegisteredAs;
    /**
     * Processors run in the order they were added; executeCommand returns at once while this is
     * empty.
     */
    private final ArrayList<CommandProcessor> mCommandProcessors;
    /**
     * Keyed by remote client id; every read and write synchronizes on the map itself.
     */
    private HashMap<String, RemoteClientInfo> mRemoteClients;
    /**
     * Last id handed out; raised only under the mRegisteredAs lock, so the first id is 1 and ids
     * are not reused after unregister.
     */
    private int mRegistrationId;
    private final ClientMessageProcessor mMessageProcessor;
    private final boolean mIgnoreConnectError;
    /**
     * Null until setSecretHash; each sender created by getNewSender receives the value current at
     * that time.
     */
    private String mSecretHash;
    /**
     * Read once in the constructor, after init, so it reads false until the constructor finishes.
     */
    private final boolean mMessageIntegrityValidation;


    public NotificationClientImpl(JMSCommunicationOptions options, JMSSenderOptions senderOptions)
            throws NotificationClientException
    {
        // Connect errors are ignored by default when the communication is opened.
        this(options, senderOptions, true);
    }


    public NotificationClientImpl(JMSCommunicationOptions options,
                                  JMSSenderOptions senderOptions,
                                  boolean ignoreConnectError)
            throws NotificationClientException
    {
        mList = new ArrayList<>();
        mClientOptions = null;
        mSenderOptions = null;
        mComm = null;
        mRequestCreator = null;
        mRegisteredAs = new HashMap<>();
        mCommandProcessors = new ArrayList<>();
        mRemoteClients = new HashMap<>();
        // Must exist before init, because startEJBCommunication hands it to mComm.open and to
        // terminate.
        mMessageProcessor = new ClientMessageProcessor(this);
        mIgnoreConnectError = ignoreConnectError;

        init(options, senderOptions, Debug.getLog());
        // Reads NotificationClient/MessageIntegrityValidation from the context; a ContextException
        // leaves the default false.
        boolean integrityValidation = false;
        try
        {
            Context context = SerieMContext.getInstance();
            integrityValidation = context.getBoolean(new String[] {"NotificationClient"},
                                                     "MessageIntegrityValidation", false);
        }
        catch (ContextException e)
        {
            // Ignore
        }
        mMessageIntegrityValidation = integrityValidation;
    }


    private void init(JMSCommunicationOptions options, JMSSenderOptions senderOptions, Log log)
            throws NotificationClientException
    {
        // A null log makes Debug set up its own log named NotificationClient; otherwise the given
        // log is used.
        if (log == null)
        {
            Debug.init("NotificationClient");
        }
        else
        {
            Debug.setLog(log);
        }
        this.mClientOptions = options;
        this.mSenderOptions = senderOptions;


        Debug.message("NOTIFICATION.CLIENT: Initializing sender.", 4);
        String sComm = "JMS";
        Debug.message("NOTIFICATION.CLIENT: Using " + sComm + " for sending.", 4);

        Debug.message("NOTIFICATION.CLIENT: Initializing receiver.", 4);
        // Without client options no receiver is opened, yet sending still works because senders
        // are built from mSenderOptions.
        if (this.mClientOptions != null)
        {
            // A failed start throws out of the constructor, so no half-initialized client is
            // returned.
            if (!startEJBCommunication(this.mClientOptions))
            {
                throw new NotificationClientException(
                        "NOTIFICATION.CLIENT: Cannot initialize the " + sComm + " communication.");
            }
            Debug.message("NOTIFICATION.CLIENT: Using " + sComm + " for receiving.", 4);
        }
        // Both methods are public and overridable; an override runs during construction, before
        // any subclass field initializers.
        setupRequestCreator();
        setupCommandCreator();
    }


    /**
     * Terminates the client. One must create a new one to receive messages again.
     */
    @Override
    public void terminate()
    {
        // Removes only this client's listeners from the global list, working from a copy so mList
        // can be cleared afterwards.
        synchronized (mList)
        {
            if (mList.size() > 0)
            {
                NotificationListener[] listeners = mList.toArray(new NotificationListener[mList.size()]);
                for (NotificationListener listener : listeners)
                {
                    ALL_LISTENERS.remove(listener);
                }
                mList.clear();
            }
        }
        if (Debug.isTraceEnabled())
        {
            Debug.message("NotificationClent " + Integer.toHexString(System.identityHashCode(this)) +
                          " terminated. Global listeners: " + ALL_LISTENERS.size(), 5);
        }
        // mComm is terminated but not set to null, so isConnected afterwards depends on what
        // mComm.isConnected reports.
        if (mComm != null)
        {
            mComm.terminate(mMessageProcessor);
        }
    }



    public boolean isConnected()
    {
        // False when no receiving communication was created.
        return mComm != null && mComm.isConnected();
    }


    /**
     * Adds a listener to the client. Messages and notification will be delivered to that listener
     * until you remove it.
     *
     * @see #removeListener(NotificationListener)
     * @see #terminate()
     */
    @Override
    public void addListener(NotificationListener listener)
    {
        // The two lists are updated one after the other, not atomically; a listener added twice is
        // stored twice in both.
        synchronized (mList)
        {
            mList.add(listener);
        }
        ALL_LISTENERS.add(listener);
        if (Debug.isTraceEnabled())
        {
            Debug.message("NotificationClent " + Integer.toHexString(System.identityHashCode(this)) +
                          " added a listener. Global listeners: " + ALL_LISTENERS.size(), 5);
        }
    }


    /**
     * The consumer runs while the mList lock is held, so other threads block meanwhile, and a
     * consumer that adds or removes this client's listeners makes ArrayList.forEach throw
     * ConcurrentModificationException.
     */
    public void forEachListener(Consumer<NotificationListener> consumer)
    {
        synchronized (mList)
        {
            mList.forEach(consumer);
        }
    }


    /**
     * Removes a listener from the client. Messages and notification will no longer be delivered
     * to that listener.
     *
     * @see #addListener(NotificationListener)
     * @see #terminate()
     */
    public void removeListener(NotificationListener listener)
    {
        // List.remove drops only the first occurrence, so a listener added twice stays registered
        // once.
        synchronized (mList)
        {
            mList.remove(listener);
        }
        ALL_LISTENERS.remove(listener);
        if (Debug.isTraceEnabled())
        {
            Debug.message("NotificationClent " + Integer.toHexString(System.identityHashCode(this)) +
                          " removed a listener. Global listeners: " + ALL_LISTENERS.size(), 5);
        }
    }


    /**
     * An exception from one listener propagates and the remaining listeners in the copy are not
     * called.
     */
    public void notify(NotificationEventImpl event)
    {
        NotificationListener[] listeners;

        synchronized (mList)
        {
            listeners = mList.toArray(new NotificationListener[mList.size()]);
        }
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].notify(event);
        }
    }


    /**
     * An overload of Object.notifyAll that takes an event; it delivers to every listener of every
     * instance, using an array copy taken in one synchronized toArray call.
     */
    public void notifyAll(NotificationEventImpl event)
    {
        NotificationListener[] listeners;

        listeners = ALL_LISTENERS.toArray(new NotificationListener[0]);
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].notify(event);
        }
    }


    /**
     * componentId and registrationId are ignored; every call builds a new sender that the caller
     * must close.
     */
    @Override
    protected Sender getNewSender(ComponentId componentId, long registrationId) throws SenderException
    {
        return NotificationClientCommunicationFactory.createSender(mSenderOptions, mSecretHash);
    }


    /**
     * Returns the hash only when integrity validation was enabled in the context, otherwise null.
     */
    public String getSecretHashForMessageValidation()
    {
        return mMessageIntegrityValidation ? mSecretHash : null;
    }


    public String getSecretHashForSender()
    {
        return mSecretHash;
    }


    public void setSecretHash(String secretHash)
    {
        mSecretHash = secretHash;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long register(ComponentId component) throws NotificationClientRegisterException
    {
        // An already registered component gets its stored id back with nothing sent; otherwise the
        // next id is stored and the component info is posted. Example: registering A, then B, then
        // A again returns 1, 2, 1, and only the first two calls send.
        boolean sendInfo = false;

        Integer result;
        synchronized (mRegisteredAs)
        {
            result = mRegisteredAs.get(component);
            if (result == null)
            {
                mRegistrationId++;
                result = mRegistrationId;
                mRegisteredAs.put(component, result);
                sendInfo = true;
            }
        }

        // Sent outside the lock; if sending fails the exception is thrown but the mapping stays,
        // so a later register returns the same id without sending again.
        if (sendInfo)
        {
            try
            {
                sendComponentInfo(component);
            }
            catch (SenderException e)
            {
                throw new NotificationClientRegisterException("Error posting component info. " + e.getMessage(), e);
            }
        }
        return result.longValue();
    }


    /**
     * Writes the SET link request for this client into a buffer, then sends it through a new
     * sender that is closed in finally even when send throws.
     */
    private void sendComponentInfo(ComponentId component) throws SenderException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mRequestCreator.prepareSetLinkRequest(out, component, getClientId());

        Sender sender = getNewSender(ComponentId.UNKNOWN, -1);
        try
        {
            sender.send(NotificationClientFunction.SET, getClientId(), out.toByteArray());
        }
        finally
        {
            sender.close();
        }
    }


    @Override
    public void unregister(ComponentId component) throws NotificationClientUnregisterException
    {
        // The mapping is removed first, and the REMOVE request is sent whether or not the
        // component was registered.
        synchronized (mRegisteredAs)
        {
            mRegisteredAs.remove(component);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mRequestCreator.prepareRemoveLinkRequest(out, component, getClientId());

        try
        {
            Sender sender = getNewSender(ComponentId.UNKNOWN, -1);
            try
            {
                sender.send(NotificationClientFunction.REMOVE, getClientId(), out.toByteArray());
            }
            finally
            {
                sender.close();
            }
        }
        catch (SenderException e)
        {
            throw new NotificationClientUnregisterException("Cannot unregister.", e);
        }
    }


    /**
     * Looks up the component by its id with a linear scan; an id that matches no entry sends
     * nothing and throws nothing.
     */
    public void unregister(long linkId) throws NotificationClientUnregisterException
    {
        ComponentId found = null;
        // The lookup holds the lock like register; the REMOVE request is sent outside it.
        synchronized (mRegisteredAs)
        {
            for (Map.Entry<ComponentId, Integer> e : mRegisteredAs.entrySet())
            {
                // Compares the long with the unboxed Integer, so linkId 3 matches a stored 3.
                if (linkId == e.getValue())
                {
                    found = e.getKey();
                    break;
                }
            }
        }
        if (found != null)
        {
            unregister(found);
        }
    }


    /**
     * Broadcasts a notification through a newly created sender, which is closed afterwards.
     */
    @Override
    public void broadcastNotification(String clientId,
                                      ComponentId component, NotificationResponseType responseType, byte[] data)
            throws NotificationClientNotificationException
    {
        try
        {
            // A sender failure while creating, sending or closing becomes
            // NotificationClientNotificationException.
            Sender sender = getNewSender(ComponentId.UNKNOWN, -1);
            try
            {
                sender.sendNotification(clientId, getClientId(), component, responseType, data);
            }
            finally
            {
                sender.close();
            }
        }
        catch (SenderException e)
        {
            throw new NotificationClientNotificationException("Error broadcasting notification.", e);
        }
    }


    /**
     * Sends a command without addressing a specific client.
     */
    public void sendCommand(String protocol, ComponentId component, NotificationResponseType responseType,
                            CommandId command)
            throws NotificationClientSendCommandException
    {
        // Forwards to the five-argument sendCommand with NotificationEvent.ID_CLIENT_UNKNOWN as
        // the target client.
        sendCommand(protocol, NotificationEvent.ID_CLIENT_UNKNOWN, component, responseType, command);
    }


    /**
     * Runs create, configure, open, then execute; any failure after creation terminates the
     * communication and returns false, which init turns into an exception.
     */
    protected boolean startEJBCommunication(JMSCommunicationOptions options)
    {
        mComm = createCommunication(options);
        if (mComm == null)
        {
            return false;
        }
        mComm.configure(options);

        // A result of -1 means the open failed; 1 means the communication must be driven by its
        // own thread if it is Runnable; any other value goes straight to execute.
        int result = mComm.open(mMessageProcessor, mIgnoreConnectError);
        if (result == -1)
        {
            mComm.terminate(mMessageProcessor);
            return false;
        }

        if (result == 1 && mComm instanceof Runnable)
        {
            NamedThread namedThread = new NamedThread((Runnable) mComm);
            namedThread.start();
        }
        // Any non-zero result from execute counts as failure.
        if (mComm.execute() != 0)
        {
            mComm.terminate(mMessageProcessor);
            return false;
        }
        return true;
    }


    /**
     * Turns a factory exception into null so startEJBCommunication reports it as a false result.
     */
    protected Communication createCommunication(JMSCommunicationOptions options)
    {
        Communication comm = null;
        try
        {
            comm = NotificationClientCommunicationFactory.createCommunication(options);
        }
        catch (NotificationClientException e)
        {
            //  A missing communication is reported as null
        }
        return comm;
    }


    /**
     * Creates the request creator used for link requests.
     */
    public void setupRequestCreator()
    {
        mRequestCreator = new XmlRequestCreator();
    }


    /**
     * Invoked right after {@link #setupRequestCreator()}. Does nothing by default.
     */
    public void setupCommandCreator() {}


    protected JMSSenderOptions getSenderOptions()
    {
        return mSenderOptions;
    }


    /**
     * All processors share one input stream and one result stream; mark records the start, so a
     * processor can call reset() to reread the command from the beginning.
     */
    public void executeCommand(String protocol, String senderId, byte[] bytes)
    {
        if (mCommandProcessors.isEmpty())
        {
            return;
        }

        ByteArrayInputStream command = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        command.mark(bytes.length);
        // The count is read once, so processors added during the loop are not run for this
        // command.
        int cnt = mCommandProcessors.size();
        for (int i = 0; i < cnt; i++)
        {
            CommandProcessor processor = mCommandProcessors.get(i);
            processor.executeCommand(protocol, senderId, bytes.length, command, result);
        }
    }


    public void addCommandProcessor(CommandProcessor processor)
    {
        mCommandProcessors.add(processor);
    }


    /**
     * Parses a set-component XML message, records the component under its remote client and tells
     * NotificationListener3 listeners. Parse, IO and resend errors are logged, not thrown.
     */
    public void addComponent(ByteArrayInputStream data)
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try
        {
            // Rejects DOCTYPE declarations when the parser supports this feature; if it does not,
            // parsing goes ahead without it.
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            // Best effort.
        }
        try
        {
            SAXParser parser = parserFactory.newSAXParser();
            XmlRequestCreator.SetComponentXmlHandler handler = new XmlRequestCreator.SetComponentXmlHandler();
            parser.parse(data, handler);
            String clientId = handler.getClientId();
            RemoteClientInfo client;

            // The lookup and insert share one lock so two messages for a new client create a
            // single RemoteClientInfo; adding the component happens after the lock is released.
            synchronized (mRemoteClients)
            {
                client = mRemoteClients.get(clientId);
                if (client == null)
                {
                    client = new RemoteClientInfo(clientId);
                    mRemoteClients.put(clientId, client);
                }
            }
            client.addComponent(handler.getComponent());
            // When the remote list keeper appears, every locally registered component is announced
            // again so the keeper learns them.
            if (ComponentId.LISTKEEPER.equals(handler.getComponent()))
            {
                resendComponentList();
            }

            NotificationListener[] listeners;
            synchronized (mList)
            {
                listeners = mList.toArray(new NotificationListener[mList.size()]);
            }
            // If the resend above threw a SenderException, this loop is skipped and no listener
            // hears of the new component.
            for (NotificationListener l : listeners)
            {
                if (l instanceof NotificationListener3)
                {
                    ((NotificationListener3) l).remoteComponentAdded(clientId, client, handler.getComponent());
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
        catch (SAXException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
        catch (IOException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
        catch (SenderException e)
        {
            Debug.reportException("Error reading resending component list.", e);
        }
    }


    /**
     * Sends one SET request per registered component except the list keeper, each through its own
     * sender; the first failure stops the loop.
     */
    private void resendComponentList() throws SenderException
    {
        ComponentId[] components = getRegisteredComponents();
        for (int i = 0; i < components.length; i++)
        {
            ComponentId c = components[i];
            if (!ComponentId.LISTKEEPER.equals(c))
            {
                sendComponentInfo(c);
            }
        }
    }


    /**
     * Returns a copy of the registered components, so callers can send without holding the
     * mRegisteredAs lock.
     */
    private ComponentId[] getRegisteredComponents()
    {
        ComponentId[] ids;

        synchronized (mRegisteredAs)
        {
            ids = mRegisteredAs.keySet().toArray(new ComponentId[mRegisteredAs.size()]);
        }
        return ids;
    }


    /**
     * Removes the component from its remote client and drops the client once it has no components
     * left; a message for an unknown client is ignored and listeners are not told.
     */
    public void removeComponent(ByteArrayInputStream data)
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        try
        {
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            // Best effort
        }
        try
        {
            SAXParser parser = parserFactory.newSAXParser();
            XmlRequestCreator.RemoveComponentXmlHandler handler = new XmlRequestCreator.RemoveComponentXmlHandler();
            parser.parse(data, handler);
            String clientId = handler.getClientId();

            synchronized (mRemoteClients)
            {
                RemoteClientInfo client = mRemoteClients.get(clientId);
                if (client == null)
                {
                    return;
                }

                client.removeComponent(handler.getComponent());
                if (client.isEmpty())
                {
                    mRemoteClients.remove(clientId);
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
        catch (SAXException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
        catch (IOException e)
        {
            Debug.reportException("Error reading add component message.", e);
        }
    }


    /**
     * Returns a snapshot array; later changes to the map do not show in it.
     */
    public RemoteClientInfo[] getRemoteClientInfo()
    {
        RemoteClientInfo[] infos;

        synchronized (mRemoteClients)
        {
            Collection<RemoteClientInfo> values = mRemoteClients.values();
            infos = values.toArray(new RemoteClientInfo[values.size()]);
        }
        return infos;
    }


    public void resetRemoteClients()
    {
        synchronized (mRemoteClients)
        {
            mRemoteClients.clear();
        }
    }


    /**
     * Creates the remote client entry if needed, stores the details under the map lock, then tells
     * NotificationListener2 listeners from a copy taken outside that lock.
     */
    protected void setRemoteClientDetails(String clientId, ComponentId component, Object data)
    {
        synchronized (mRemoteClients)
        {
            RemoteClientInfo client = mRemoteClients.get(clientId);
            if (client == null)
            {
                client = new RemoteClientInfo(clientId);
                mRemoteClients.put(clientId, client);
            }
            client.setDetails(component, data);
        }

        NotificationListener[] listeners;
        synchronized (mList)
        {
            listeners = mList.toArray(new NotificationListener[mList.size()]);
        }
        for (int i = 0; i < listeners.length; i++)
        {
            NotificationListener l = listeners[i];
            if (l instanceof NotificationListener2)
            {
                ((NotificationListener2) l).remoteComponentUpdated(clientId, component, data);
            }
        }
    }


    public void processResponse(ByteArrayInputStream data)
    {
    }
}

/*
 * Bridges the notification service to an MTextActivationServerImpl. connect loads notification
 * options from the mtextserver.ini context under the MTextServer name and applies the passed
 * properties. It then registers three components and adds this object as listener; close undoes
 * both. Incoming resource and activation events are parsed and turned into calls on the current
 * client's fire methods. The client reference is shared between the calling thread and the
 * notification callbacks, and once close clears it, later callbacks are ignored.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.ActivationEndNotification;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.ActivationNotification;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.ActivationPackageReceivedNotification;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.ActivationStartNotification;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.RepositorySynchronizationEndNotification;
import de.dorrevia.mtext.clientserver.notifications.ActivationNotificationParser.RepositorySynchronizationStartNotification;
import de.dorrevia.mtext.clientserver.notifications.MTextNotificationClient;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.RemoteClientInfo;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.api.client.NotificationClientUnregisterException;
import de.dorrevia.notifications.api.client.NotificationListener3;
import de.dorrevia.notifications.client.NotificationClientOptions;
import de.dorrevia.notifications.client.resource.ResourceNotificationParser;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.TransformerException;

class NotificationServerLink implements NotificationListener3 {
	private MTextNotificationClient mNotificationClient;

	/**
	 * Volatile and also set and read under synchronized (this); each callback reads it once into a
	 * local, so a concurrent close cannot null it mid-dispatch.
	 */
	private volatile MTextActivationServerImpl mClient;

	/**
	 * Sets the client before the listener is added, so events arriving right away already have a
	 * target. It returns true whenever no exception is thrown; failures surface as
	 * NotificationClientException.
	 */
	public boolean connect(MTextActivationServerImpl client, Properties properties) throws NotificationClientException {
		// Set Client
		setClient(client);

		// Create Notification options
		NotificationClientOptions nfyOptions = new NotificationClientOptions();
		nfyOptions.loadFromContext("file:ini:mtextserver.ini", null, "MTextServer");
		nfyOptions.setProperties("MTextServer", properties);

		Debug.messageFormated(nfyOptions.toString("MTextServer"), 4);

		mNotificationClient = new MTextNotificationClient(nfyOptions.getClientOptions(), nfyOptions.getSenderOptions(),
				false);

		// Three components are registered, but notify handles only RESOURCESTORE and
		// ACTIVATION_LISTENER events; LISTKEEPER events reach notify and produce no call there.
		mNotificationClient.register(ComponentId.LISTKEEPER);
		mNotificationClient.register(ComponentId.RESOURCESTORE);
		mNotificationClient.register(ComponentId.ACTIVATION_LISTENER);

		mNotificationClient.addListener(this);

		return true;
	}

	public void close() {
		// Clears the client first, so callbacks arriving while unregistering are dropped.
		setClient(null);

		if (mNotificationClient != null) {
			try {
				mNotificationClient.unregister(ComponentId.LISTKEEPER);
				mNotificationClient.unregister(ComponentId.RESOURCESTORE);
				mNotificationClient.unregister(ComponentId.ACTIVATION_LISTENER);
			} catch (NotificationClientUnregisterException e) {
				// A failed unregister is only logged; the listener is still removed and the client
				// still terminated.
				Debug.message("Cannot unregister notification client.", 2);
			}

			mNotificationClient.removeListener(this);
			mNotificationClient.terminate();
			// Once the field is null, a second close skips the notification part entirely.
			mNotificationClient = null;
		}
	}

	@Override
	public void notify(NotificationEvent event) {
		MTextActivationServerImpl client = getClient();

		if (client == null)
			return;

		if (event.getComponentId() == ComponentId.RESOURCESTORE) {
			ResourceNotificationParser parser = new ResourceNotificationParser();

			try {
				// On a parse failure the error is logged and the parser's changed-resources list,
				// in whatever state the failed parse left it, is still passed on.
				parser.parse(event.getData());
			} catch (TransformerException e) {
				Debug.reportException("NotificationServerLink parsing error", e);
			}

			// Wrapped read-only so the client's listeners cannot alter the parser's list.
			List<String> changedResources = Collections.unmodifiableList(parser.getChangedResources());

			client.fireResourceActivationEvent(changedResources);
		} else if (event.getComponentId() == ComponentId.ACTIVATION_LISTENER) {
			try {
				ActivationNotification notification = ActivationNotificationParser.parse(event.getData());

				// Dispatches by notification subtype; a parsed notification of any other type is
				// dropped without an event.
				if (notification instanceof ActivationStartNotification) {
					client.fireActivationStartEvent(notification.getPackageName(), notification.getPackageVersion());
				} else if (notification instanceof ActivationEndNotification) {
					ActivationEndNotification aen = (ActivationEndNotification) notification;

					client.fireActivationEndEvent(aen.getPackageName(), aen.getPackageVersion(), aen.isResult(),
							aen.getStatus());
				} else if (notification instanceof ActivationPackageReceivedNotification) {
					client.fireActivationPackageReceivedEvent(notification.getPackageName(),
							notification.getPackageVersion());
				} else if (notification instanceof RepositorySynchronizationStartNotification) {
					client.fireRepositorySynchronizationStartEvent(
							((RepositorySynchronizationStartNotification) notification).getPath());
				} else if (notification instanceof RepositorySynchronizationEndNotification) {
					RepositorySynchronizationEndNotification pen = (RepositorySynchronizationEndNotification) notification;

					client.fireRepositorySynchronizationEndEvent(pen.getPath(), pen.getResult());
				}
			} catch (TransformerException e) {
				// A parse error is logged and produces no event.
				Debug.reportException("NotificationServerLink parsing error", e);
			}
		}
	}

	@Override
	public void remoteComponentUpdated(String clientId, ComponentId component, Object details) {
		// Component additions and updates are forwarded unchanged to the current client, if there
		// is one.
		MTextActivationServerImpl client = getClient();

		if (client != null)
			client.remoteComponentUpdated(clientId, component, details);
	}

	@Override
	public void remoteComponentAdded(String clientId, RemoteClientInfo remoteClient, ComponentId component) {
		MTextActivationServerImpl client = getClient();

		if (client != null)
			client.remoteComponentAdded(clientId, remoteClient, component);
	}

	public MTextActivationServerImpl getClient() {
		synchronized (this) {
			return mClient;
		}
	}

	public void setClient(MTextActivationServerImpl client) {
		synchronized (this) {
			mClient = client;
		}
	}
}

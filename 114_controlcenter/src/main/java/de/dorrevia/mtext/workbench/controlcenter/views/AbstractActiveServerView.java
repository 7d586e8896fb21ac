/*
 * Tracks which server descriptor is active in the control center and keeps the view attached to
 * that descriptor's activation server. The view registers with the descriptor registry on
 * construction and unregisters on dispose. Change and update events swap the activation server,
 * moving this view's resource activation listener from the old server to the new one, and then
 * call the subclass hooks. The activation callbacks are empty here, so subclasses override only
 * the ones they need.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.ResourceActivationListener;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractActiveServerView
        extends ViewPart
        implements IActiveServerDescriptorListener,
        ResourceActivationListener,
        IActivationServerProvider {

    /**
     * The server on which this view is registered as a resource activation listener; it changes
     * only through setMTextActivationServer.
     */
    private MTextActivationServer mMTextActivationServer;
    /**
     * Descriptor last delivered by activeDescriptorChanged; when set, it takes precedence over the
     * registry's active descriptor.
     */
    private IServerDescriptor mServerDescriptor;
    private ControlCenterPlugin mPlugin;
    private ServerDescriptorRegistry mDescriptorRegistry;
    private Messages mMessages = new Messages();

    public AbstractActiveServerView() {
        // Runs in the constructor, before the part has a site; if the plugin or its registry is
        // unavailable at this point, no descriptor events reach this view.
        startListening();
    }

    @Override
    public void dispose() {
        stopListening();
        // Passing null detaches the listener from the current server and leaves none attached.
        setMTextActivationServer(null);
        super.dispose();
    }

    private ControlCenterPlugin getCCPlugin() {
        if (mPlugin != null) {
            return mPlugin;
        }

        // Cached only once non-null, so a null result is looked up again on the next call.
        mPlugin = ControlCenterPlugin.getDefault();
        return mPlugin;
    }

    protected ServerDescriptorRegistry getServerDescriptorRegistry() {
        if (mDescriptorRegistry != null) {
            return mDescriptorRegistry;
        }

        ControlCenterPlugin plugin = getCCPlugin();
        if (plugin == null) {
            return null;
        }

        mDescriptorRegistry = plugin.getServerDescriptorRegistry();
        return mDescriptorRegistry;
    }

    protected IServerDescriptor getActiveServerDescriptor() {
        if (mServerDescriptor == null) {
            ServerDescriptorRegistry registry = getServerDescriptorRegistry();
            // Falls back to the registry when no descriptor has been delivered, and returns null
            // when there is no registry.
            return registry == null ? null : registry.getActiveServerDescriptor();
        }
        else {
            return mServerDescriptor;
        }
    }

    protected boolean isUserPermissionGranted( UserPermission permission ) {
        IServerDescriptor server = getActiveServerDescriptor();
        MText mtext = server == null ? null : server.getMText();
        // Having no descriptor or no MText counts as not granted.
        return mtext == null ? false : mtext.isUserPermissionGranted( permission );
    }

    protected Messages getMessages() {
        return mMessages;
    }

    protected ImageDescriptor getImageDescriptor(String key) {
        return getMessages().getImageDescriptor(Messages.getString(key));
    }

    public MTextActivationServer getMTextActivationServer() {
        return mMTextActivationServer;
    }

    private void setMTextActivationServer(MTextActivationServer value) {
        // Detaching before attaching keeps the listener on at most one server; setting the same
        // server again removes and re-adds it.
        if (mMTextActivationServer != null) {
            disconnectServer(mMTextActivationServer);
        }
        mMTextActivationServer = value;
        if (mMTextActivationServer != null) {
            connectServer(mMTextActivationServer);
        }
    }

    protected void disconnectServer(MTextActivationServer value) {
        value.removeResourceActivationListener(this);
    }

    protected void connectServer(MTextActivationServer value) {
        value.addResouceActivationListener(this);
    }

    private void stopListening() {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry != null)
            registry.removeActiveDescriptorChangeListener(this);
    }

    private void startListening() {
        ServerDescriptorRegistry registry = getServerDescriptorRegistry();
        if (registry != null)
            registry.addActiveDescriptorChangeListener(this);
    }

    @Override
    public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor) {
        // A null descriptor clears the stored one but keeps the current activation server and
        // skips the subclass hook.
        mServerDescriptor = activeServerDescriptor;
        if (activeServerDescriptor != null) {
            // The descriptor's MText must be an MTextActivationServer, otherwise this cast throws.
            setMTextActivationServer((MTextActivationServer) activeServerDescriptor.getMText());
            activeDescriptorChangedInternal(activeServerDescriptor);
        }
    }

    /**
     * handle communication error for the active server: disconnect and display error message
     * @param e the communication error
     */
    public void handleCommunicationError(MTextRuntimeException e) {
        // Unwraps one level, so the shown message comes from the communication exception when it
        // is the cause.
        if (e.getCause() instanceof MTextCommunicationException) {
            e = (MTextRuntimeException) e.getCause();
        }
        // Falls back to the registry's active descriptor if none was set through
        // activeDescriptorChanged.
        IServerDescriptor descriptor = getActiveServerDescriptor();
        if (descriptor != null) {
            descriptor.disconnect();
        }

        // The message is captured in a final local because the lambda runs later through
        // CommonPlugin.asyncExec.
        final String localizedMessage = e.getLocalizedMessage();
        CommonPlugin.asyncExec(() ->
            CommonPlugin.errorMessage( AbstractActiveServerView.this.getClass(),
                                       Messages.getString( "ServerCommunicationError" ),
                                       localizedMessage ) );
    }

    protected abstract void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor);

    @Override
    public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor) {
        // Unlike activeDescriptorChanged, this does not store the descriptor, so getAdapter and
        // getActiveServerDescriptor keep returning the one from the last change event.
        if (activeServerDescriptor != null) {
            setMTextActivationServer((MTextActivationServer) activeServerDescriptor.getMText());
            activeDescriptorUpdatedInternal(activeServerDescriptor);
        }
    }

    @Override
    public Object getAdapter(Class adapter) {
        if (IServerDescriptor.class.equals(adapter)) {
            // Returns only the descriptor from a change event, null before the first one, with no
            // fallback to the registry.
            return mServerDescriptor;
        }
        return super.getAdapter(adapter);
    }

    protected abstract void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor);

    public void resourcesChanged(MTextActivationServer sender, List<String> changedResources) {
    }

    public void activationEnd(MTextActivationServer sender,
                                   String packageName, String versionNumber,
                                   boolean result,
                                   String converterError) {
    }

    public void activationStart(MTextActivationServer sender,
                                     String packageName, String versionNumber) {
    }

    public void activationPackageReceived(MTextActivationServerImpl sender, String packageName, String packageVersion) {

    }

    @Override
    public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean stateChange) {
        // Never vetoes a descriptor change.
        return true;
    }

    public void repositorySynchronizationStart(MTextActivationServer sender, String repositoryId) {
    }

    public void repositorySynchronizationEnd(MTextActivationServer sender, String repositoryId, boolean success) {
    }
}

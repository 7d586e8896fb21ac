package de.dorrevia.mtext.workbench.controlcenter.editor;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.views.IActivationServerProvider;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This helper supplies Methods needed by the different editors.
 */
public abstract class AbstractActiveServerEditorHelper implements
        IActiveServerDescriptorListener, IActivationServerProvider {

    /**
     * the activation server of the active descriptor
     */
    private MTextActivationServer mMTextActivationServer;

    /**
     * the active activation server descriptor
     */
    private IServerDescriptor mServerDescriptor;

    /**
     * the plugin
     */
    private ControlCenterPlugin mPlugin;

    /**
     * the descriptor registry
     */
    private ServerDescriptorRegistry mDescriptorRegistry;

    /**
     * Create an instance of the helper. Automatically register descriptor listener.
     */
    public AbstractActiveServerEditorHelper() {
        // Registration happens during construction. If the plug-in or registry is unavailable
        // then, the helper stays unregistered and receives no change events. Owners call
        // stopListening when disposed, so the registry drops the reference.
        startListening();

    }

    /**
     * messages
     */
    private Messages mMessages = new Messages();

    // ----------------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------------

    /**
     * get the plugin
     * 
     * @return the plugin
     */
    public ControlCenterPlugin getCCPlugin() {

        // The plug-in is cached once found; a null result is not cached, so the next call tries
        // again.
        if (mPlugin != null)
            return mPlugin;

        mPlugin = ControlCenterPlugin.getDefault();
        return mPlugin;
    }

    /**
     * get the descriptor registry
     * 
     * @return the registry
     */
    public ServerDescriptorRegistry getServerDescriptorRegistry() {

        // Cached like the plug-in; without a plug-in this returns null and the lookup is retried
        // on the next call.
        if (mDescriptorRegistry != null)
            return mDescriptorRegistry;

        ControlCenterPlugin plugin = getCCPlugin();

        if (plugin == null)
            return null;

        mDescriptorRegistry = plugin.getServerDescriptorRegistry();
        return mDescriptorRegistry;
    }

    /**
     * get the current active server descriptor
     * 
     * @return the active descriptor. Can be null
     */
    public IServerDescriptor getActiveServerDescriptor() {
        // A null cached descriptor falls back to the registry's current active one. This happens
        // before the first change notification and after a change to null.
        if (mServerDescriptor == null) {
            ServerDescriptorRegistry registry = getServerDescriptorRegistry();
            return registry == null ? null : registry.getActiveServerDescriptor();
        }
        else
            return mServerDescriptor;
    }

    /**
     * Handle the communication error
     * 
     * @param e
     *            the exception
     */
    public void handleCommunicationError(MTextRuntimeException e) {
        // report the wrapped communication exception instead of its wrapper
        if (e.getCause() instanceof MTextCommunicationException)
            e = (MTextRuntimeException) e.getCause();

        // Disconnects the descriptor last delivered by activeDescriptorChanged before the error
        // dialog is shown.
        if (mServerDescriptor != null)
            mServerDescriptor.disconnect();

        // The message text comes from the unwrapped communication exception when there is one.
        CommonPlugin.errorMessage(
                getClass(),
                Messages.getString("ServerCommunicationError"), e
                        .getLocalizedMessage());
    }

    /**
     * get the messages object
     * 
     * @return the messages
     */
    protected Messages getMessages() {
        return mMessages;
    }

    /**
     * get the image descriptor
     * 
     * @param imageName
     *            the message key of the image name
     * @return the descriptor
     */
    protected ImageDescriptor getImageDescriptor(String imageName) {

        // imageName is a message key; the actual image path is looked up from the messages first.
        return getMessages().getImageDescriptor(
                Messages.getString(imageName));
    }

    /**
     * get the activation server of the active descriptor
     * 
     * @return the activation server
     */
    public MTextActivationServer getMTextActivationServer() {
        return mMTextActivationServer;
    }

    /**
     * set the activation server of the active descriptor
     * 
     * @param value
     *            the activation server
     */
    private void setMTextActivationServer(MTextActivationServer value) {
        mMTextActivationServer = value;
    }

    // ----------------------------------------------------------------------------------
    // implementation of the IActiveServerDescriptorListener
    // ----------------------------------------------------------------------------------

    /**
     * stop listening for active descriptor
     */
    public void stopListening() {

        ServerDescriptorRegistry registry = getServerDescriptorRegistry();

        if (registry != null)
            registry.removeActiveDescriptorChangeListener(this);

    }

    /**
     * start listening for active descriptor
     */
    public void startListening() {

        ServerDescriptorRegistry registry = getServerDescriptorRegistry();

        if (registry != null)
            registry.addActiveDescriptorChangeListener(this);

    }

    /**
     * listener for changes in the active descriptor
     * 
     * @param activeServerDescriptor
     * 
     */
    public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor) {

        // Stored even when null, so a change to no active descriptor clears it. The activation
        // server and the subclass hook are then left as they were.
        mServerDescriptor = activeServerDescriptor;

        if (activeServerDescriptor != null) {
            // The cast requires getMText() to return an MTextActivationServer for every descriptor
            // delivered here.
            setMTextActivationServer((MTextActivationServer) activeServerDescriptor
                    .getMText());
            activeDescriptorChangedInternal(activeServerDescriptor);
        }
    }

    /**
     * Called after the active descriptor has been changed
     * 
     * @param activeServerDescriptor
     *            the descriptor
     */
    protected abstract void activeDescriptorChangedInternal(
            IServerDescriptor activeServerDescriptor);

    /**
     * listener for updates of the active descriptor
     * 
     * @param activeServerDescriptor
     */
    public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor) {

        // An update keeps mServerDescriptor and only refreshes the activation server reference.
        if (activeServerDescriptor != null) {
            setMTextActivationServer((MTextActivationServer) activeServerDescriptor
                    .getMText());
            activeDescriptorUpdatedInternal(activeServerDescriptor);
        }
    }

    /**
     * Called after the active descriptor has been updated
     * 
     * @param activeServerDescriptor
     *            the descriptor
     */
    protected abstract void activeDescriptorUpdatedInternal(
            IServerDescriptor activeServerDescriptor);

    
    /**
     * The remaining listener callbacks do nothing in this helper.
     */
    public void resourcesChanged(MTextActivationServer sender,
            List<String> changedResources) {
        // Intentionally empty
    }

    
    public void activationEnd(MTextActivationServer sender,
            String packageName, String versionNumber, boolean successfully,
            String info) {
        // Intentionally empty
    }

    
    public void activationStart(MTextActivationServer sender,
            String packageName, String versionNumber) {
        // Intentionally empty
    }

    
    public void activationPackageReceived(MTextActivationServerImpl sender,
            String packageName, String versionNumber) {
        // Intentionally empty
    }
    
    /**
     * Decides whether the active descriptor may be changed.
     * @return true, if the change is permitted. 
     */
    public abstract boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean changeCurrentActive);
}

package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.client.NullLoginProvider;
import de.dorrevia.mtext.client.impl.server.CommunicationTimeoutExpiredListener;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.oidc.OIDCConfiguration;
import de.dorrevia.mtext.oidc.OIDCFeatureImpl;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.options.DefaultLogin;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.LoginDialog;

import java.net.Authenticator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.net.auth.NetAuthenticator;

/**
 * Handler that connects to the selected server, showing the login dialog if needed.
 * 
 */
public class ConnectHandler extends ServerConfigHandler {

    /**
     * Class loader of the server client API, taken from NullLoginProvider, which belongs to that
     * API.
     */
    public final static ClassLoader SERVER_API_CLASS_LOADER = NullLoginProvider.class.getClassLoader();

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        // Any failure of a single connect is logged, shown to the user and rethrown as an
        // ExecutionException.
        final ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {

            @Override
            public void visit(final boolean editorSelection, final IServerDescriptor descriptor) throws ExecutionException {
                try {
                    connect(descriptor);
                } catch (Exception e) {
                    ControlCenterPlugin.logError(ConnectHandler.class, "Connect failed", e);
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ConnectHandler.LoginErrorTitle"), Messages.getString("ConnectHandler.CONNECT_FAILED"));
                    throw new ExecutionException(Messages.getString("ConnectHandler.CONNECT_FAILED"), e);
                }

            }
        };
        run(event, visitor);
        return null;
    }

    /**
     * Shows the login dialog unless the connection can log in without user input. That is the case
     * with SSO, with a configured login provider, or when WINDOWS is the default login.
     */
    protected void connect(final IServerDescriptor aDescriptor)
            throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException {

        final String loginProvider = aDescriptor.getLoginProvider();

        final boolean directLogin = aDescriptor.useSSO() || !StringUtilities.isEmpty(loginProvider) || isDefaultLogin(DefaultLogin.WINDOWS);
        if (!directLogin) {
            // show login dialog
            final LoginDialog login = new LoginDialog(Display.getDefault().getActiveShell(), aDescriptor);
            login.execute();
        } else {
            // connect with defaults
            doConnect(aDescriptor, mtext -> getCommunicationTimeoutListener(aDescriptor, mtext));
        }
    }

    /**
     * Indicates whether a login process is currently running.
     * This flag prevents a second login from being started while one is still in progress.
     */
    private static final AtomicBoolean mInUse = new AtomicBoolean(false);

    /**
     * Connects with no user name and password. A call made while another connect holds mInUse
     * returns at once and does nothing, with no error. Every path that takes the flag must clear
     * it again once the connect has finished.
     */
    private static void doConnect(final IServerDescriptor aDescriptor, Function<MTextImpl, CommunicationTimeoutExpiredListener> aListenerSupplier)
            throws LoginFailedException, InsufficientPermissionsException, MTextException {

        // only if login is not already in progress!
        if (mInUse.compareAndSet(false, true)) {

            // Setup authentification for the OIDC case
            final Runnable connector = () -> {
                try {
                    aDescriptor.connect(null, null);
                    // The cast holds because the OIDC path is only taken for a ServerDescriptor.
                    MTextImpl mtext = ((MTextImpl) ((ServerDescriptor) aDescriptor).getMText());
                    // A null supplier leaves the connection without a timeout listener.
                    if (aListenerSupplier != null) {
                        mtext.setCommunicationTimeoutExpiredListener(aListenerSupplier.apply(mtext));
                    }
                } catch (IllegalArgumentException | MTextException e) {
                    // Errors in the OIDC callback are logged and shown to the user; the caller of
                    // doConnect never sees them.
                    ControlCenterPlugin.logError(ConnectHandler.class, e.getMessage(), e);
                    CommonPlugin.asyncExec(() -> CommonPlugin.errorMessage(ConnectHandler.class, Messages.getString("ConnectHandler.LoginErrorTitle"),
                            Messages.getString("ConnectHandler.CONNECT_FAILED")));
                } finally {
                    mInUse.set(false);
                }
            };
            final boolean alreadyConnecting;
            try {
                alreadyConnecting = setAuthetificationIfNeeded(aDescriptor, connector);
            } catch (Throwable t) {
                mInUse.set(false);
                throw t;
            }

            // Without OIDC, the connect runs here synchronously and its exceptions reach the
            // caller.
            if (!alreadyConnecting) {
                // Authenticator.setDefault is JVM-wide. The previous authenticator is restored in
                // finally so that the NetAuthenticator only applies during this connect.
                final Authenticator originalAuthentificator = Authenticator.getDefault();
                try {
                    Authenticator.setDefault(new NetAuthenticator());
                    aDescriptor.connect(null, null);
                } finally {
                    Authenticator.setDefault(originalAuthentificator); // Fallback
                    mInUse.set(false);
                }
            }
        }
    }

    /**
     * Reconnect to the given server.
     * 
     * @param aDescriptor
     *            the server descriptor
     * @param aDoDisconnect
     *            if <code>true</code> {@link IServerDescriptor#disconnect()} is called before the connection wil be established.
     */
    public static void reconnect(final IServerDescriptor aDescriptor, final boolean aDoDisconnect)
            throws LoginFailedException, InsufficientPermissionsException, MTextException {
        // Without the disconnect, the connect is attempted on the descriptor as it is.
        if (aDoDisconnect) {
            aDescriptor.disconnect();
        }

        // connect with defaults
        doConnect(aDescriptor, mtext -> getCommunicationTimeoutListener(aDescriptor, mtext));

    }

    /**
     * Create a listener to be installed in the {@link MTextImpl} in order to be called if a client server communication timeout expired.<br/>
     * The listener will reconnect to the server.
     * 
     * @param aDescriptor
     *            the current server descriptor
     * @param aMText
     *            the MTextImpl
     * @return the listener
     */
    protected static CommunicationTimeoutExpiredListener getCommunicationTimeoutListener(final IServerDescriptor aDescriptor, MTextImpl aMText) {
        // Each reconnect installs a fresh listener of the same kind, so a timeout on the new
        // connection reconnects again.
        CommunicationTimeoutExpiredListener listener = new CommunicationTimeoutExpiredListener() {

            @Override
            public void onCommunicationTimeoutExpired() {
                // Runs later on the UI thread, because it shows a dialog.
                CommonPlugin.asyncExec(() -> {
                    // disconnect and do reconnect.
                    aDescriptor.disconnect();
                    CommonPlugin.errorMessage(getClass(), de.dorrevia.mtext.workbench.common.Messages.getString("CommunicationTimeoutExpired.title"),
                            de.dorrevia.mtext.workbench.common.Messages.getString("CommunicationTimeoutExpired.message"));
                    try {
                        // If another connect is already running, this reconnect is skipped
                        // silently.
                        doConnect(aDescriptor, mtext -> getCommunicationTimeoutListener(aDescriptor, mtext));
                    } catch (IllegalArgumentException | MTextException e) {
                        ControlCenterPlugin.logError(getClass(), e.getMessage(), e);
                    }
                });
            }
        };
        return listener;
    }

    /**
     * Checks whether the given server is configured for OIDC. If so, the OIDC feature is configured
     * and the given runnable is handed to the OIDC provider connection.
     * 
     * @param aDescriptor
     *            Server descriptor
     * @param aConsumer
     *            the runnable performing the actual connect
     * @return true, when the OIDC login was started
     * @throws LoginFailedException
     * @throws InsufficientPermissionsException
     * @throws MTextException
     */
    static boolean setAuthetificationIfNeeded(final IServerDescriptor aDescriptor, Runnable aConsumer)
            throws LoginFailedException, InsufficientPermissionsException,
            MTextException {

        // Only a ServerDescriptor can carry OIDC settings; other descriptors always get false.
        if (aDescriptor instanceof ServerDescriptor descriptor) {
            Properties oidcProps = descriptor.getPropertyContext().getProperties(OIDCConfiguration.SERVER_CONNECTOR_CONFIG_PATH);

            // A server without OIDC properties is checked against an empty configuration instead
            // of failing.
            if (oidcProps == null) {
                oidcProps = new Properties();
            }
            final OIDCConfiguration oidcConfig = new OIDCConfiguration(oidcProps);
            if (oidcConfig.isUseOIDC()) {
                // The OIDC feature is configured statically, so it is reset before this server's
                // properties are applied.
                OIDCFeatureImpl.resetOIDC();
                OIDCFeatureImpl.configureOIDC(oidcProps);

                final OIDCFeatureImpl oidcFeature = new OIDCFeatureImpl();
                // Returning true hands the connect over to the provider, and the caller must not
                // connect again itself.
                oidcFeature.connectProviderForToken(aConsumer);
                return true;
            }
        }
        return false;

    }

    private boolean isDefaultLogin(final DefaultLogin aDefaultLogin) {
        return aDefaultLogin.equals(UI.getInstance().getUIOptions().getDefaultLogin());
    }

    /**
     * Server state in which this handler applies.
     */
    @Override
    IServerDescriptor.ServerState getEnabledState() {
        return IServerDescriptor.ServerState.DISCONNECTED;
    }

}

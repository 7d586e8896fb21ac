/*
 * Holds the settings and the live connection for one MText server known to the control center.
 * connect() first asks the registry whether another connected descriptor forbids multiple
 * connections. It then builds login properties, picks a login provider and opens either an SSO or
 * a user/password connection. Registry listeners are notified later on the UI queue. disconnect()
 * resets token and REST client state, closes the connection and notifies again. The sendPackages
 * methods build activation packages from workspace files and send them over the current
 * connection.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.SendActivationPackageException;
import de.dorrevia.mtext.client.NullLoginProvider;
import de.dorrevia.mtext.client.talker.rest.RESTClientPool;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextFactory;
import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.oidc.OIDCAuthSupportInstance;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.security.SerieMJAASConfiguration;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IServerSpecificPropertyContext;
import de.dorrevia.mtext.workbench.common.PropertyContext;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.handler.SendActivationPackageHandler;
import de.dorrevia.util.context.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

public class ServerDescriptor implements IServerDescriptor
{
	/**
	 * The only value getPackageNumber() returns.
	 */
	public final static int PACKAGE_NUMBER_UNDEFINED = -1;

	/**
	 * Wraps the context given to the constructor. connect() installs it as the default context and
	 * may write a login section into it, and the JAAS lookup reads it.
	 */
	private final PropertyContext mContext;

	/**
	 * Non-null exactly while connected. getState(), isConnected() and sendPackages() all decide on
	 * this field.
	 */
	private MTextActivationServer mMText;

	private String mName;

	private String mDescription;

	private String mResourceName;

	private String mLoginProvider;

	/**
	 * Read only by useNullLoginProvider(), and only when no login provider property is present.
	 */
	private boolean mUseSSO = false;

	private String mServerType;

	public void setLoginProvider(String loginProvider)
	{
		mLoginProvider = loginProvider;
	}

	public ServerDescriptor(Context context)
	{
		mContext = new PropertyContext(context);
	}

	/**
	 * Returns without connecting when canConnectToServer() refuses, after it has shown a warning.
	 * If MTextFactory throws, the exception propagates, mMText keeps its previous value and the
	 * registry is not notified.
	 */
	public void connect(String userName, String password) throws IllegalArgumentException,
			LoginFailedException, InsufficientPermissionsException, MTextException
	{
		if (!canConnectToServer())
		{
			return;
		}
		Properties props = new Properties();
		// Since this might be an activation-server,
		// we should ensure that we connect to one
		props.put("dorrevia.mtext.connectactivationserver", "true");
		props.put("dorrevia.mtext.checkusecontrolcenter", "true");
		props.put("dorrevia.env.mtext.internalapi.activation", "false");
		// Make sure that the loginprovider util uses the property context for finding the
		// key store location
		DefaultContextFactory.setInstance(mContext);
		props = LoginProviderUtil.getLoginProviderProps(props);
		// When SSO is chosen with no explicit provider and no JAAS section, it uses
		// NullLoginProvider and records that in the fixed "TONIC" section of the context.
		if (useNullLoginProvider(props))
		{
			props.put("LoginProvider", NullLoginProvider.class.getName());
			// ensure, that we always use the same section 
			String[] sectionPath = { "TONIC" };
			Properties props2 = new Properties();
			props2.put("LoginProvider", NullLoginProvider.class.getName());
			mContext.setProperties(sectionPath, props2);
		}
		IServerSpecificPropertyContext serverPropertyContext = mContext
				.getServerSpecificPropertyContext();
		// Lets server-specific settings react before the connection attempt.
		if (serverPropertyContext != null)
		{
			serverPropertyContext.onServerConnecting();
		}

		// A null user name selects SSO, and the password is then ignored.
		if (userName == null)
		{
			// SSO
			mMText = MTextFactory.connect(props);
		}
		else
		{
			// MULTIUSER
			ArrayList<AccessPermission> specialPermissions = new ArrayList<>();
			specialPermissions.add(AccessPermission.CREATE_DOCUMENTS);
			specialPermissions.add(AccessPermission.CREATE_FOLDERS);
			props.put("dorrevia.env.mtext.api.SpecialPermissions", specialPermissions);
			props.put("dorrevia.env.mtext.api.Caller", this);
			mMText = MTextFactory.connect(userName, password, props);
		}

		// Runs after connect() has returned. It registers this descriptor as connected and active
		// and fires the update, but only if the plugin and the registry both exist.
		Runnable r = new Runnable()
		{

			public void run()
			{
				ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
				if (plugin != null)
				{
					ServerDescriptorRegistry registry = plugin.getServerDescriptorRegistry();
					if (registry != null)
					{
						registry.notifyConnection(ServerDescriptor.this);
						registry.setActiveServerDescriptor(ServerDescriptor.this);
						registry.fireActiveServerDescriptorUpdated(ServerDescriptor.this);
					}
				}
			}

		};
		CommonPlugin.asyncExec(r);
	}

	/**
	 * Returns false at the first other descriptor that is connected and whose server-specific
	 * context disallows multiple connections. A missing server-specific context counts as allowing
	 * them. Without a plugin it returns true.
	 */
	private boolean canConnectToServer()
	{
		ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
		if (plugin != null)
		{
			ServerDescriptorRegistry registry = plugin.getServerDescriptorRegistry();

			for (ServerDescriptor desc : registry.getDescriptors())
			{
				if (!desc.equals(this))
				{
					if (desc.getMText() != null)
					{
						// Refuse the connection if another connected server does not
						// allow multiple connections
						IServerSpecificPropertyContext serverSpecificPropertyContext = desc
								.getPropertyContext()
								.getServerSpecificPropertyContext();

						if (serverSpecificPropertyContext != null
								&& !serverSpecificPropertyContext
										.isMultipleConnectionAllowed())
						{
							CommonPlugin.displayWarningMessage(CommonPlugin.getActiveShell(),
									Messages.getString("ServerDescriptor.WarningTitle"),
									Messages.getString("ServerDescriptor.CannotConnectToJBoss7"));
							return false;
						}
					}
				}

			}
			return true;
		}
		return true;
	}

	public void disconnect()
	{
		// The OIDC token reset and the REST pool clear happen even when this descriptor is not
		// connected.
		OIDCAuthSupportInstance.getInstance().get().resetOIDCTokenInfo();

		RESTClientPool.clearPool();
		// mMText is cleared before the async notification, so listeners see DISCONNECTED. Unlike
		// connect(), this does not change the active descriptor.
		if (mMText != null)
		{
			mMText.close();
			mMText = null;
			Runnable r = new Runnable()
			{
				public void run()
				{
					ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
					if (plugin != null)
					{
						ServerDescriptorRegistry registry = plugin.getServerDescriptorRegistry();
						if (registry != null)
						{
							registry.notifyConnection(ServerDescriptor.this);
							registry.fireActiveServerDescriptorUpdated(ServerDescriptor.this);
						}
					}
				}

			};
			CommonPlugin.asyncExec(r);
		}
	}

	/**
	 * @param packages the packages to send
	 * @throws ExecutionException if an error occurred when sending the package in this server
	 */
	public void sendPackages(ActivationPackage[] packages) throws ExecutionException
	{
		// Without a connection the method throws NOT_CONNECTED with this server's name and sends
		// nothing.
		MTextActivationServer server = (MTextActivationServer) getMText();
		if (server != null)
		{
			try
			{
				server.sendActivationPackages(Arrays.asList(packages));
			}
			catch (SendActivationPackageException e)
			{
				// The failure is logged, then rethrown as ExecutionException carrying the
				// localized message.
				ControlCenterPlugin
						.logError(SendActivationPackageHandler.class, e.getMessage(), e);
				throw new ExecutionException(e.getLocalizedMessage(), e);
			}
		}
		else
			throw new ExecutionException(Messages.format(
					"ServerDescriptor.NOT_CONNECTED", getName()));
	}

	/**
	 * Sends the packages contained in a given array to this server. The date that the package
	 * should be activated with must be passed.
	 * 
	 * @param activationDate the activation date to send the packages with
	 * @param packageFiles the array containing the package files to send
	 * @throws ExecutionException if the packages could not be sent
	 */
	public void sendPackages(Date activationDate, IFile[] packageFiles) throws ExecutionException
	{
		// All files share one activation date. The first file that cannot be read aborts with an
		// ExecutionException naming that file, so no package is sent. An empty array leads to
		// sending an empty list.
		ActivationPackage[] packages = new ActivationPackage[packageFiles.length];
		for (int i = 0; i < packageFiles.length; i++)
		{
			try
			{
				packages[i] = new FileActivationPackage(activationDate, packageFiles[i]);
			}
			catch (IOException e)
			{
				throw new ExecutionException(Messages.format(
						"ServerDescriptor.PackageReadIOException", packageFiles[i]), e);
			}
			catch (CoreException e)
			{
				throw new ExecutionException(Messages.format(
						"ServerDescriptor.PackageReadCoreException", packageFiles[i]), e);
			}
			catch (SAXException e)
			{
				throw new ExecutionException(Messages.format(
						"ServerDescriptor.PackageReadSaxException", packageFiles[i]), e);
			}
		}
		sendPackages(packages);
	}

	public String getDescription()
	{
		// A null description is returned as "".
		return mDescription == null ? "" : mDescription;
	}

	public MText getMText()
	{
		return mMText;
	}

	public PropertyContext getPropertyContext()
	{
		return mContext;
	}

	public ServerState getState()
	{
		return mMText == null ? ServerState.DISCONNECTED : ServerState.CONNECTED;
	}

	public void setDescription(String value)
	{
		mDescription = value;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public boolean isConnected()
	{
		if (mMText != null)
			return true;
		else
			return false;
	}

	/**
	 * Always PACKAGE_NUMBER_UNDEFINED (-1).
	 */
	public int getPackageNumber()
	{
		return PACKAGE_NUMBER_UNDEFINED;
	}

	public void setResourceName(String fileName)
	{
		mResourceName = fileName;
	}

	/**
	 * Returns the name of the resource which was the source from which this server descriptor was
	 * created.
	 * 
	 * @return the name of the resource containing this server description
	 */
	public String getResourceName()
	{
		return mResourceName;
	}

	/**
	 * @return the loginprovider
	 */
	public String getLoginProvider()
	{
		return mLoginProvider;
	}

	/**
	 * @param useOsLogin the useOsLogin to set
	 */
	public void setUseSSO(boolean useOsLogin)
	{
		mUseSSO = useOsLogin;
	}

	/**
	 * @return the useOsLogin
	 */
	public boolean useSSO()
	{
		return mUseSSO;
	}

	/**
	 * Returns true only when no LoginProvider property is set, SSO is enabled and the context has
	 * no JAAS section. For example, SSO on with a JAAS section gives false, so the default login
	 * mechanism is used.
	 */
	private boolean useNullLoginProvider(Properties props)
	{
		if (props.get("LoginProvider") == null && useSSO())
		{
			// not loginprovider was set => will use NullLoginProvider
			// However, first check if there is a JAAS configuration available
			SerieMJAASConfiguration jaas = new SerieMJAASConfiguration(mContext);
			return !jaas.isJAASSectionFound();
		}
		return false;
	}

	public void setServerType(String serverType)
	{
		mServerType = serverType;
	}

	public String getServerType()
	{
		return mServerType;
	}

}

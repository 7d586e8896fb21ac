package de.dorrevia.afpviewer.standalone.rcp.instance;

import de.dorrevia.afpviewer.standalone.rcp.application.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.util.Objects;
import java.util.Properties;

/**
 * RMI client
 */
public class InstanceClient {

	private InstanceClient() {}

	/**
	 * Create client
	 * @param workspace The workspace
	 * @return The created client, null if no or an invalid server configuration was found in the given workspace.
	 */
	public static IInstanceController createClient(File workspace) {
		
		try {
				final File rmiPropFile = InstanceServer.getRMIProperties(Objects.requireNonNull(workspace));
				if (!rmiPropFile.exists())
					return null;
				
				final Properties rmiProperties = new Properties();
				try (InputStream is = new FileInputStream(rmiPropFile)) {
					rmiProperties.load(is);
				}
				
				final int port = Integer.parseInt(rmiProperties.getProperty("port"));
				return (IInstanceController)LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostAddress(), port)
						.lookup(InstanceServer.CONTROLLER_ID);
		} catch (Exception ex) {
			Logger.logError(InstanceClient.class, "Error reading RMI config", ex);
			return null;
		}
	}
}

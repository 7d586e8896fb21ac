/*
 * Lets a second launch of the viewer hand its file paths to an instance already running on the
 * same workspace, using Java RMI bound to the loopback address only. startInstanceServer exports a
 * controller, binds it in a new registry on a random free port, and writes that port to a
 * properties file under the workspace's .metadata folder, which InstanceClient reads to look up
 * CONTROLLER_ID. Incoming openFiles calls are handed to the SWT display thread, which opens the
 * files and brings the window forward. The registry and controller are kept in static fields so
 * that stopInstanceServer can unbind them, delete the file and unexport both.
 */
package de.dorrevia.afpviewer.standalone.rcp.instance;

import de.dorrevia.afpviewer.standalone.rcp.application.AFPViewerStandaloneApplication;
import de.dorrevia.afpviewer.standalone.rcp.application.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Random;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class InstanceServer implements IInstanceController {

	/**
	 * Set by startInstanceServer and cleared by stopInstanceServer; a null registry makes
	 * stopInstanceServer return at once.
	 */
	private static Registry mRMIRegistry;
	private static IInstanceController mController;
	
	public static final String CONTROLLER_ID = "AFPViewer.instance";
	public static final String RMI_PROP_FILE = "afpviewer.instnace.properties";

	/**
	 * Backlog 0 means the default queue length, and the loopback bind address keeps both the
	 * registry and the exported object unreachable from other hosts.
	 */
	private static final RMIServerSocketFactory LOOPBACK_SERVER_SOCKETS =
			port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	/**
	 * The intersection cast makes the lambda serializable, which it must be because the client
	 * socket factory is sent inside the stub to the calling process.
	 */
	private static final RMIClientSocketFactory LOOPBACK_CLIENT_SOCKETS =
			(RMIClientSocketFactory & Serializable) (host, port) -> new Socket(InetAddress.getLoopbackAddress(), port);

	public InstanceServer() {
	}
	
	@Override
	public void openFiles(String[] paths) {
		// Open files
        final IWorkbench workbench = PlatformUI.getWorkbench();
        // The window is resolved on the RMI call thread, so a missing window fails with
        // IllegalStateException before any UI work is queued.
        IWorkbenchWindow win = getWorkbenchWindow(workbench);
        final Shell s = win.getShell();
        // syncExec blocks the RMI thread until the files are opened and the shell is restored and
        // activated on the UI thread.
        getDisplay().syncExec(() -> {
        	AFPViewerStandaloneApplication.openFiles(paths, win.getActivePage(), InstanceServer.class);
        	s.setMinimized(false);
        	s.forceActive();
        });
	}
	
	/**
	 * Falls back to the default display if the workbench lookup throws.
	 */
	private Display getDisplay() {
		Display d;
		try {
			d = PlatformUI.getWorkbench().getDisplay();
		} catch (Exception ex) {
			d = Display.getDefault();
		}
		return d;
	}
	/**
	 * Prefers the active window; when none is active, it takes the first open window.
	 */
	private IWorkbenchWindow getWorkbenchWindow(IWorkbench workbench) {
        IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
        if(win==null) {
        	IWorkbenchWindow[] w = workbench.getWorkbenchWindows();
        	if (w.length > 0)
        		win = w[0];
        }
        if (win == null)
        	throw new IllegalStateException("Cannot find active workbench window");
        return win;
	}
	
	/**
	 * Starts the instance server
	 * @param controller The controller
	 * @return The given controller, null on error
	 */
	public static IInstanceController startInstanceServer(IInstanceController controller) {
		
     	// The result lies in 20000..64999, because nextInt excludes its bound.
     	int port = findFreePort(20000, 65000);
     	try {
	       	// Port 0 lets RMI choose an anonymous port for the object itself; only the registry
	       	// port goes into the properties file.
	       	final IInstanceController stub = (IInstanceController) UnicastRemoteObject.exportObject(controller, 0,
	       			LOOPBACK_CLIENT_SOCKETS, LOOPBACK_SERVER_SOCKETS);
	       	mController = controller;
	       	mRMIRegistry = LocateRegistry.createRegistry(port, null, LOOPBACK_SERVER_SOCKETS);
	       	mRMIRegistry.bind(CONTROLLER_ID, stub);
			
			final Properties rmiProperties = new Properties();
			rmiProperties.setProperty("port", Integer.toString(port));
			// The file is written only after the stub is bound, so a client that finds the file
			// can look up CONTROLLER_ID.
			final File rmiPropertiesFile = getRMIProperties(AFPViewerStandaloneApplication.WORKSPACE_PATH);
			if (!rmiPropertiesFile.getParentFile().exists())
				rmiPropertiesFile.getParentFile().mkdirs();	
			
			try (OutputStream out = new FileOutputStream(rmiPropertiesFile)) {
				rmiProperties.store(out, "AFPViewer instance server properties");
			}
			return controller;
     	} catch (Exception ex) {
     		Logger.logError(InstanceServer.class, "Error starting RMI server at port " + port, ex);
     		return null;
     	}
	}
	
	/**
	 * Stops the instance server
	 */
	public static void stopInstanceServer() {
		if (mRMIRegistry == null)
			return;
		
		// Unbinding and file removal share one try block; unexporting has its own, so it still
		// runs if the first block fails.
		try {
			mRMIRegistry.unbind(CONTROLLER_ID);
			final File rmiPropertiesPath = getRMIProperties(AFPViewerStandaloneApplication.WORKSPACE_PATH);
			if (rmiPropertiesPath.exists()) {
				Files.delete(rmiPropertiesPath.toPath());
			}
		} catch (Exception ex) {
			Logger.logError(InstanceServer.class, "Error stoping RMI server", ex);
		}
		try {
			if (mController != null)
				UnicastRemoteObject.unexportObject(mController, true);
			UnicastRemoteObject.unexportObject(mRMIRegistry, true);
		} catch (Exception ex) {
			Logger.logError(InstanceServer.class, "Error stoping RMI server", ex);
		}
		mController = null;
		mRMIRegistry = null;
	}
	
	/**
	 * Finds a free port in the given port range
	 * @param minPort The minimum port number
	 * @param maxPort The maximum port number
	 * @return The free port
	 */
	private static int findFreePort(int minPort, int maxPort) {
		int port;
		do {
			int multiplier = Math.abs(maxPort - minPort);
			// With 20000 and 65000 the bound is 45000, so nextInt gives 0..44999 and the port
			// 20000..64999; the loop repeats until a ServerSocket binds, with no limit on
			// attempts.
			port = minPort + new Random(new Random(System.currentTimeMillis()).nextLong()).nextInt(multiplier);
			try {
				ServerSocket s = new ServerSocket(port);
				try {
					s.close();
				} catch (IOException ex) {
					// Ignore
				}
				return port;
			} catch (IOException e) {
				// Port not available
			}
		} while(true);
	}
	
	/**
	 * Shared with InstanceClient, so both sides resolve the same <workspace>/.metadata file.
	 */
	public static File getRMIProperties(File workspace) {
		return new File(workspace, ".metadata/" + RMI_PROP_FILE);
	}
}

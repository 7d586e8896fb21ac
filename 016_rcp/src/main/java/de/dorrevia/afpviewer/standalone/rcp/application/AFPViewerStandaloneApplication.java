/*
 * Runs the standalone viewer as an Equinox application. First, start sets system properties from
 * the install directory. If there are command-line files and InstanceClient.createClient returns a
 * client, it hands the files over and exits. Otherwise it locks a per-user workspace, starts the
 * instance server and runs the workbench until it closes. Its finally block stops the server,
 * disposes the display and releases the workspace lock. The running instance is published in a
 * static field so other code can reach its instance server, and openFiles is the shared helper
 * that opens paths in editors.
 */
package de.dorrevia.afpviewer.standalone.rcp.application;

import de.dorrevia.afpviewer.standalone.rcp.Messages;
import de.dorrevia.afpviewer.standalone.rcp.instance.IInstanceController;
import de.dorrevia.afpviewer.standalone.rcp.instance.InstanceClient;
import de.dorrevia.afpviewer.standalone.rcp.instance.InstanceServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.application.DelayedEventsProcessor;

/**
 * This class controls all aspects of the application's execution
 */
public class AFPViewerStandaloneApplication implements IApplication {
	/** The filename of the context ini file, expected in the installation directory */
	private static final String KWCONTEXT_INI_FILENAME = "kwcontext.ini";
	/**
	 * System property set to the full path of kwcontext.ini, but only when that file exists in the
	 * install directory.
	 */
	private static final String KWCONTEXT_ENV_VARIABLE_NAME = "dorrevia.env.globalcontext"; 
	private static final String PRODUCT_NAME = "AFPViewer";

	private static final String PROP_EXIT_CODE = "eclipse.exitcode";
	/**
	 * The AppData environment variable or else user.home, plus "AFPViewer", e.g.
	 * "C:\Users\x\AppData\Roaming" gives "C:\Users\x\AppData\Roaming\AFPViewer". It is both the
	 * workspace location and the value passed to InstanceClient.createClient.
	 */
	public static final File WORKSPACE_PATH;
	static {
		String appdata = System.getenv("AppData");
		if(appdata==null) {
			appdata = System.getProperty("user.home");
		}
		WORKSPACE_PATH = new File(appdata, PRODUCT_NAME);
	}
	
	private IInstanceController mRMIInstanceServer;
	private Display mDisplay;
	/**
	 * Null until start runs; read through getAppInstnace.
	 */
	private static AFPViewerStandaloneApplication mAppInstnace;
	
	/**
	 * Reuses the current thread's display if there is one, else creates one through PlatformUI.
	 * The result is cached, so later calls return the same display.
	 */
	private Display initDisplay() {
		if (mDisplay == null) {
			mDisplay = Display.getCurrent();
			if (mDisplay == null) {
				mDisplay = PlatformUI.createDisplay();
			}
		}
		
		return mDisplay;
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String osgiInstallArea = System.getProperty("osgi.install.area");
		// The install area is a URL string. Its "file:" prefix is cut off to give a file path, e.g.
		// "file:/C:/app/" becomes "C:/app/" on Windows and "file:/opt/app/" becomes "/opt/app/"
		// elsewhere. Other values are used unchanged.
		String filePrefix = File.separatorChar == '\\' ? "file:/" : "file:";
		Path installDir = Paths.get(osgiInstallArea.startsWith("file:/") ? osgiInstallArea.substring(filePrefix.length()) : osgiInstallArea);
		// If the computed install directory doesn't exist, neither the ini property nor user.dir
		// is changed.
		if(installDir.toFile().exists()) {
			Path seriemIni = installDir.resolve(KWCONTEXT_INI_FILENAME);
			if(seriemIni.toFile().exists()) {
				System.setProperty(KWCONTEXT_ENV_VARIABLE_NAME, seriemIni.toString());
			}
			System.setProperty("user.dir", installDir.toString());
		}
		// Suspends the job manager so scheduled background jobs don't run while startup goes on.
		Job.getJobManager().suspend();

		initDisplay();
		// Published only after the display exists.
		AFPViewerStandaloneApplication.mAppInstnace = this;

		// Run all events in the display thread which were pending.
		DelayedEventsProcessor processor = new DelayedEventsProcessor(this.mDisplay);
		try {
			try {
				// The splash shell is null when no splash is shown; otherwise it gets the default
				// window icons.
				Shell shell = WorkbenchPlugin.getSplashShell(this.mDisplay);
				if (shell != null) {
					shell.setImages(Window.getDefaultImages());
				}
			} catch (Exception e) {
				// A failure here is only logged and startup continues.
				Logger.logError(AFPViewerStandaloneApplication.class, "Error updating splash screen");
			}

			// With arguments, a client for an already running instance is tried first. If one is
			// returned, this process passes the files on and returns EXIT_OK without locking the
			// workspace or creating the workbench; the finally block still runs.
			String[] args = Platform.getApplicationArgs();
			if (args != null && args.length > 0) {
				IInstanceController client = InstanceClient.createClient(WORKSPACE_PATH);
				if (client != null) {
					client.openFiles(args);
					return EXIT_OK;
				}
			}

			Location ws = Platform.getInstanceLocation();
			// A "file" URL whose path is the workspace directory string.
			URL wsURL = new URL("file", null, WORKSPACE_PATH.toString());

			// The loop ends by break when the workspace is set and locked, by keepTrying turning
			// false after Ignore, or by return on Abort. Retry, or any other button, tries again.
			for(boolean keepTrying = true; keepTrying; ) {
				// set workspace
				if(ws.isLocked() || !ws.set(wsURL, true)) {
					final int userChoice = showMessageBox(Messages.getString("AFPViewerStandalone.cantLockWorkspace.title"), 
						Messages.format("AFPViewerStandalone.cantLockWorkspace.message", WORKSPACE_PATH),
						SWT.ABORT|SWT.RETRY|SWT.IGNORE|SWT.ICON_WARNING);

					switch(userChoice) {
					// Abort: exit the workbench
					case SWT.ABORT: return IApplication.EXIT_OK;
					// Ignore: start even if workspace is used by a different process
					case SWT.IGNORE: {
						// Sets the workspace without a lock and ignores the result, so startup
						// goes on even if another process holds it.
						ws.set(wsURL, false);
						keepTrying = false;
						break;
					}
					// Retry or anything else: try to set the workspace again
					default: break; 
					}
					// The continue re-checks keepTrying, so the loop ends after Ignore and tries
					// the lock again otherwise.
					continue;
				}
				break;
			}

			// Create RMI server
			mRMIInstanceServer = InstanceServer.startInstanceServer(new InstanceServer());

			// Blocks until the workbench closes. The advisor gets the processor so it can replay
			// delayed events while idle.
			int returnCode = PlatformUI.createAndRunWorkbench(mDisplay, new AFPViewerWorkbenchAdvisor(processor));

			if (returnCode != PlatformUI.RETURN_RESTART) {
				return EXIT_OK;
			}

			// On restart, Integer.getInteger reads the eclipse.exitcode system property as an
			// Integer. It returns EXIT_RELAUNCH only when that equals EXIT_RELAUNCH, otherwise
			// EXIT_RESTART.
			return EXIT_RELAUNCH.equals(Integer.getInteger(PROP_EXIT_CODE)) ? EXIT_RELAUNCH : EXIT_RESTART;
		} finally {
			// Cleared before stopping, so getInstanceServer returns null from here on.
			mRMIInstanceServer = null;
			InstanceServer.stopInstanceServer();

			if (mDisplay != null) {
				mDisplay.dispose();
			}
			// Releases the lock on the workspace
			final Location instanceLoc = Platform.getInstanceLocation();
			if(instanceLoc!=null) {
				instanceLoc.release();
			}
		}
	}

	/**
	 * Shows a modal message box on a temporary always-on-top shell titled with the product name,
	 * and returns the SWT id of the button pressed, e.g. SWT.RETRY. The shell is disposed even if
	 * opening throws.
	 */
	private int showMessageBox(final String title, final String message, final int style) {
		 Shell shell = null;
		 try {
			 shell = new Shell(mDisplay, SWT.ON_TOP);
			 shell.setText(AFPViewerStandaloneApplication.PRODUCT_NAME);
			 final MessageBox messageBox = new MessageBox(shell, style);
			 messageBox.setText(title);
			 messageBox.setMessage(message);
			 return messageBox.open();
		 } finally {
			 if(shell!=null) {
				 shell.dispose();
			 }
		 }
	}
	
	/**
	 * Does nothing if no workbench is running. Otherwise it closes the workbench synchronously on
	 * its display thread, skipping the close if that display is already disposed.
	 */
	public void stop() {
		// Close the workbench
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;

		final Display wbDisplay = workbench.getDisplay();
		wbDisplay.syncExec(() -> {
			if (!wbDisplay.isDisposed())
				workbench.close();
		});
	}
	
	/**
	 * Null before the instance server is started and after start's finally block.
	 */
	public IInstanceController getInstanceServer() {
		return this.mRMIInstanceServer;
	}

	/**
	 * Opens the files in a new editor.
	 * 
	 * @param files
	 *            Files to open.
	 */
	public static void openFiles(final String[] files, final IWorkbenchPage page, final Class callersClass) {
		// Each path is handled on its own. A missing path or a directory is logged under
		// callersClass and skipped, and an editor failure is logged without stopping the other
		// files.
		for (final String file : files) {
			final File f = new File(file);
			if (!f.exists() || !f.isFile()) {
				Logger.logError(callersClass,
						"File does not exists \"" + f + "\"");
				continue;
			}
			
			try {
				// Builds a file store from the file's URI, then opens an editor for it on the
				// given page.
				final IFileStore fileStore = EFS.getStore(f.toURI());
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (CoreException e) {
				Logger.logError(callersClass, "Error opening file \"" + f + "\"", e);
			}
		}
	}

	/**
	 * Returns null until start has run.
	 */
	public static AFPViewerStandaloneApplication getAppInstnace() {
		return mAppInstnace;
	}

}

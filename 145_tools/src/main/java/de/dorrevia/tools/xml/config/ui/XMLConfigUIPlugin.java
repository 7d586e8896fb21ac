package de.dorrevia.tools.xml.config.ui;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class XMLConfigUIPlugin extends AbstractUIPlugin
{
	/** plugin id */
	public static final String PLUGIN_ID = "de.dorrevia.tools.xml.config.ui";

	/**
	 * Ids below are derived from PLUGIN_ID. For example, this one is
	 * "de.dorrevia.tools.xml.config.ui.decorator.error".
	 */
	public static final String ERROR_DECORATOR_ID = PLUGIN_ID + ".decorator.error";

	/** marker id for modeller problems displayed at the problem view */
	public static final String ERROR_MARKER_ID = PLUGIN_ID + ".xmlProblem";

	public static final String XML_CONFIG_SOURCE_VIEWER_CONFIGURATION_TARGET = PLUGIN_ID + ".xmlconfig";

	public static final String CONTEXT_DESIGNPAGE = PLUGIN_ID + ".designPage";

	/**
	 * Lower bound for the JDK property jdk.xml.xpathExprOpLimit. start() raises a smaller setting
	 * to this value but never lowers a larger one.
	 */
	public static final int XML_XPATH_EXPR_OP_LIMIT = 300;
	//The shared instance.
	private static XMLConfigUIPlugin plugin;

	/** the one and only status manager listener */
	private StatusManager.INotificationListener mNotificationlistener;

	/**
	 * The constructor.
	 */
	public XMLConfigUIPlugin()
	{
	}

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);

		// The shared instance is set only after super.start succeeds. Until then, and again after
		// stop, log() falls back to the JFace log.
		plugin = this;

		mNotificationlistener = new StatusManager.INotificationListener()
		{
			public void statusManagerNotified(int type, StatusAdapter[] adapters)
			{
				// Only the first SWTError among the adapters is logged. The loop stops there, so
				// later adapters of the same notification are ignored.
				for (StatusAdapter adapter : adapters)
				{
					Throwable t = adapter.getStatus().getException();
					if (t instanceof SWTError)
					{
						SWTError er = (SWTError) t;
						// OS comes from the win32 SWT internals. GetLastError reports the last
						// Win32 error code of the calling thread.
						CommonPlugin.logError(XMLConfigUIPlugin.this.getClass(), "OS.GetLastError: " + OS.GetLastError() +
								", SWTError.code= " + er.code + ", StatusAdapter.status: " + String.valueOf(adapter.getStatus()));
						break;
					}
				}
			}
		};
		// The listener is kept in a field so that stop() can remove the same instance.
		StatusManager.getManager().addListener(mNotificationlistener);

		// startup the WST plugin
		startWstPlugin();
		
		// validate configuration project
		XMLEditorUtils.validateConfigurationProject();
		
		//limit the number of XPath operations allowed at runtime by a single XPath expression
		Integer opLimit = EclipseUtils.getSystemPropertyInt("jdk.xml.xpathExprOpLimit");
		// A missing value, or one below 300, is replaced by 300. For example, 100 becomes 300,
		// while 500 is kept.
		if(opLimit == null || opLimit < XML_XPATH_EXPR_OP_LIMIT) {
			EclipseUtils.setSystemProperty("jdk.xml.xpathExprOpLimit", XML_XPATH_EXPR_OP_LIMIT);
		}
	}

	/**
	 ** Startup the WST activator by building the content model of a startup schema.
	 **/
	private void startWstPlugin()
	{
		Bundle b = this.getBundle();
		// Bundle.getResource returns null if the schema is not packaged, and toExternalForm would
		// then make start() fail.
		URL url = b.getResource("/xmlSchemas/startup/startupwst.xsd");
		String s = url.toExternalForm();
		// load main XSD file; the result value is not used here
		XSDImpl.buildCMDocument(s);
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// The instance is cleared first so that logging during shutdown goes to the JFace log. The
		// listener is removed before the bundle stops.
		plugin = null;
		StatusManager.getManager().removeListener(mNotificationlistener);
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static XMLConfigUIPlugin getDefault()
	{
		// This is null before start() and after stop().
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 ** Writes the given message to the eclipse log of this plugin. If the plugin is not available, the
	 ** default JFace log is used.
	 **
	 ** @param severity one out of IStatus.CANCEL, IStatus.ERROR, IStatus.WARNING, IStatus.INFO, or IStatus.OK
	 ** @param message the message which should be written to the log file
	 ** @param exception an optional exception which was occured
	 **/
	public static void log(int severity, String message, Throwable exception)
	{
		// IStatus.OK fills the plugin-specific code field. The severity comes from the parameter.
		IStatus stat = new Status(severity, PLUGIN_ID, IStatus.OK, message, exception);
		XMLConfigUIPlugin p = getDefault();

		if (p == null)
		{
			Policy.getLog().log(stat);
		}
		else
		{
			p.getLog().log(stat);
		}
	}

	/**
	 ** Writes an information message to the eclipse log of this plugin.
	 **
	 ** @param message the info message
	 ** @param exception an optional exception which was occured
	 **/
	public static void logInfo(String message, Throwable exception)
	{
		log(IStatus.INFO, message, exception);
	}

	/**
	 ** @see #logInfo(String,Throwable)
	 **/
	public static void logInfo(String message)
	{
		logInfo(message, null);
	}

	/**
	 ** Returns the shell of the current active workbench window
	 **
	 ** @return a shell object not null
	 **/
	public static Shell getShell()
	{
		// This fails with a NullPointerException if the plugin is not started or no workbench
		// window is active, for example when called off the UI thread.
		return getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	public static Display getDisplay()
	{
		return getShell().getDisplay();
	}

	/**
	 * Bundles the given message and the class name into a status message and writes it to the eclipse log file,
	 * see {@link #log(int, String, Throwable)}.
	 *
	 * @param className the name of the class to which the message is related
	 * @param msg the message which should be written into the log file
	 * @param ex an optional exception which was occured.
	 */
	public static void logError(String className, String msg, Throwable ex)
	{
		log(IStatus.ERROR, className + ": " + msg, ex);
	}

	/**
	 * @see #logError(String,String,Throwable)
	 * @see Class#getName()
	 */
	public static void logError(Class clazz, String msg, Throwable ex)
	{
		logError(clazz.getName(), msg, ex);
	}

	/**
	 * Check if debug is enabled, i.e. if the plugin is started in a way that allows for debugging (usually via the .options file
	 * 
	 * @return <code>true</code> if debug is enabled.
	 */
	public static boolean isDebugEnabled() {
		final XMLConfigUIPlugin thePlugin = XMLConfigUIPlugin.plugin;
		// Precondition: the plugin is started. The shared instance is used here without a null
		// check.
		return thePlugin.isDebugging();
	}
	
	/**
	 ** Returns an SWT image for specified plugin resource. Images should not be disposed by the caller since they are shared by
	 ** the Eclipse framework - the disposal is handled by the image registry.
	 **
	 ** @param resourcePath relative path from plugin directory to the desired image resource
	 ** @return an SWT image.
	 ** @see EditorPluginImageHelper
	 **/
	public static Image getImage(String resourcePath)
	{
		EditorPluginImageHelper helper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
		Image image = helper.getImage(resourcePath);
		return image;
	}
}

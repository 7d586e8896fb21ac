/*
 * Bundle activator that keeps the bundle context and a static reference to the started instance,
 * registers the clipboard transfers contributed through an extension point, and caches language
 * flag icons. start fills both statics, so getInstance and getContext return null until then.
 * setupClipboardHandlers registers each contributed transfer with ClipboardManager once per
 * instance. getLanguageFlagImage creates its ImageRegistry on first use and caches each flag image
 * under its resource path.
 */
package de.dorrevia.mtext.tonic.workbench.core;

import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.swt.ClipboardManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static Activator INSTANCE;

	private static BundleContext context;
	
	/**
	 * Volatile so that the double-checked creation in getLanguageFlagImage publishes a fully built
	 * registry to other threads.
	 */
	private volatile ImageRegistry mImageRegistry;
	private boolean mClipboardHandlersInitialized;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		INSTANCE = this;
	}

	/**
	 * Registers the transfer objects contributed through the transfer factory
	 * extension point with the clipboard manager. Only done once.
	 */
	public void setupClipboardHandlers() {
		if(!mClipboardHandlersInitialized) {
			// Set before the loop, so later calls do nothing even if some contributors failed to
			// load.
			mClipboardHandlersInitialized = true;
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint("de.dorrevia.tonic.workbench.core.transferfactory");
			IExtension[] extensions = extensionPoint.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] configs = extensions[i].getConfigurationElements();
				for (int j = 0; j < configs.length; j++) {
					// The catch is per configuration element, so one failing contributor is logged
					// and the rest are still registered.
					try {
						TonicTransferFactory contributor = (TonicTransferFactory) configs[j]
								.createExecutableExtension("class");
						ClipboardManager.addTransfer(contributor.getInstance());
					} catch (CoreException e) {
						String ex = configs[j].getContributor().getName();
						CommonPlugin.logError(NewMTextProjectWizard.class, "Failed to create editor extension contributor for " + ex, e);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	/**
	 * Returns the standard image/icon for an language used in the UI.
	 * @param language The language for which the image should be returned
	 * @return The language specific flag icon
	 */
	public Image getLanguageFlagImage(Language language) {
		String localeShort = language.toString(true, false);
		// For a short locale string such as "de" the key becomes
		// "/de/dorrevia/mtext/tonic/ui/common/flag_de.gif", which is both the classpath resource
		// and the registry key.
		String imageName = "/de/dorrevia/mtext/tonic/ui/common/flag_"
				+ localeShort + ".gif";
		if (mImageRegistry == null) {
			synchronized (this) {
				if (mImageRegistry == null) {
					mImageRegistry = new ImageRegistry();
				}
			}
		}
		Image result = mImageRegistry.get(imageName);
		if (result == null) {
			// The absolute path is resolved through the class loader of Editor. A missing resource
			// caches nothing, so later calls look it up again and get null.
			final InputStream is = Editor.class
					.getResourceAsStream(imageName);
			if (is != null) {
				try {
					result = new Image(Display.getDefault(), is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// nothing more to do here
					}
				}
				mImageRegistry.put(imageName, result);
			}
		}
		return ((result != null) ? result : null);
	}

	/**
	 * @return Returns the singleton instance of this activator.
	 */
	public static Activator getInstance() {
		return INSTANCE;
	}
}

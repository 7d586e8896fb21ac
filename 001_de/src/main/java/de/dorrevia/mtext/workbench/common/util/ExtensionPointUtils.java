/*
 * Looks up Eclipse extension-registry configuration elements and turns their attributes into
 * bundles, resource bundles, file URLs, image descriptors, cached images, booleans and objects
 * created as executable extensions. Most "ByElementId" methods first call getExtensionPoint, then
 * getElementById, which finds the first element whose named attribute equals a given value. Paths
 * are then resolved inside the plugin that contributed the declaring extension. Images go through
 * the shared static IMAGE_REGISTRY, so repeated getImage calls for the same contributor and path
 * return the same Image instance.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;

import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.util.BundleUtility;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Utility methods to access extensions.
 */
public class ExtensionPointUtils {

	/**
	 * Shared by every getImage call and created with Display.getDefault() when the class is
	 * initialized, so the first use of any method here needs a display to be obtainable.
	 */
	private static ImageRegistry IMAGE_REGISTRY = new ImageRegistry(Display.getDefault());

	/**
	 * Returns null rather than throwing when the bundle is unknown or BundleUtility.isReady
	 * rejects it; only a null id is an error.
	 */
	public static Bundle getBundle(String pluginId) {
		if (pluginId == null)
			throw new IllegalArgumentException();
		Bundle bundle = Platform.getBundle(pluginId);
		if (!BundleUtility.isReady(bundle))
			return null;
		return bundle;
	}

	public static ResourceBundle getResourceBundle(String pluginId, String resourceBundleName) {
		if (pluginId == null)
			throw new IllegalArgumentException();
		Bundle bundle = getBundle(pluginId);
		// Without a bundle name, the platform's default plugin resource bundle is used. Otherwise
		// the name is loaded with the plugin's own class loader, so properties packaged inside
		// that plugin are found, for the default locale.
		if (resourceBundleName == null)
			return Platform.getResourceBundle(bundle);
		ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
		ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBundleName, Locale.getDefault(), loader);
		return resourceBundle;
	}

	/**
	 * The bundle name comes from attribute aAttrNamePath, and the plugin is the contributor of the
	 * declaring extension. A missing attribute yields null and so falls back to the plugin's
	 * default resource bundle.
	 */
	public static ResourceBundle getResourceBundleByElementId(String pointId, String aAttrNameId, String aAttrValueId, String aAttrNamePath) {
		IConfigurationElement element = getConfigurationElementByElementId(pointId, aAttrNameId, aAttrValueId);
		String extendingPluginId = element.getDeclaringExtension().getContributor().getName();
		String path = element.getAttribute(aAttrNamePath);
		ResourceBundle resourceBundle = getResourceBundle(
			extendingPluginId,
			path);
		return resourceBundle;
	}

	/**
	 * Each failure is distinct: a null argument, an unready or missing bundle, and a missing entry
	 * all throw IllegalArgumentException. A conversion failure is wrapped in a RuntimeException.
	 */
	public static URL getURL(String pluginId, String path) {
		if (pluginId == null || path == null)
			throw new IllegalArgumentException();
		Bundle bundle = getBundle(pluginId);
		if (bundle == null)
			throw new IllegalArgumentException("Bundle for " + pluginId + " not found or not initialized.");
		URL entry = bundle.getEntry(path);
		if (entry == null) {
			throw new IllegalArgumentException(MessageFormat.format(
				"Path \"{0}\" not found in plugin \"{1}\"",
				path,
				pluginId));
		}
		try {
			// FileLocator.toFileURL turns a bundle entry URL into a file: URL, extracting the
			// entry to a cache on disk when the bundle is not a plain directory.
			URL fileURL = FileLocator.toFileURL(entry);
			return fileURL;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static URL getURLByElementId(String pointId, String aAttrNameId, String aAttrValueId, String aAttrNamePath) {
		IConfigurationElement element = getConfigurationElementByElementId(pointId, aAttrNameId, aAttrValueId);
		URL url = getURLByElement(element, aAttrNamePath);
		return url;
	}

	public static URL getURLByElement(IConfigurationElement element, String aAttrNamePath) {
		IExtension declaringExtension = element.getDeclaringExtension();
		IContributor contributor = declaringExtension.getContributor();
		String elementDeclaringExtensionContributorName = contributor.getName();
		// Both branches end with the contributor name, so the URL is always resolved in the
		// contributing plugin, whatever the element's namespace identifier says.
		String configurationElementNamespaceIdentifier = element.getNamespaceIdentifier();
		if (!configurationElementNamespaceIdentifier.equals(elementDeclaringExtensionContributorName))
			configurationElementNamespaceIdentifier = elementDeclaringExtensionContributorName;
		String path = element.getAttribute(aAttrNamePath);
		URL url = getURL(configurationElementNamespaceIdentifier, path);

		return url;
	}

	/**
	 * Returns null when the path attribute is absent. Otherwise the cache key is contributor name,
	 * a colon and the raw attribute: contributor "a.b" with path "icons/x.png" gives key
	 * "a.b:icons/x.png".
	 */
	public static Image getImage(IConfigurationElement element, String aAttrNamePath) {
		ImageDescriptor imageDescriptor = getImageDescriptorByElementId(element, aAttrNamePath);
		if (imageDescriptor == null)
			return null;
		String key = element.getDeclaringExtension().getContributor().getName() + ":" + element.getAttribute(aAttrNamePath);
		ImageRegistryRunnable r = new ImageRegistryRunnable(imageDescriptor, key);
		// The runnable runs directly on the calling thread, not through the display, so callers
		// must already be on a thread allowed to create images.
		r.run();
		return r.getResult();
	}

	/**
	 * Yields three states: null when the attribute is missing or judged empty by
	 * StringUtilities.isEmpty, otherwise Boolean.valueOf. So "TRUE" gives true, and "yes" gives
	 * false.
	 */
	public static Boolean getBoolean(IConfigurationElement element, String aAttrNamePath) {
		String string = element.getAttribute(aAttrNamePath);
		Boolean result;
		if (StringUtilities.isEmpty(string))
			result = null;
		else
			result = Boolean.valueOf(string);
		return result;
	}

	/**
	 * Get-or-create against IMAGE_REGISTRY: run() must be called before getResult(), which stays
	 * null until then.
	 */
	private static class ImageRegistryRunnable implements Runnable {

		private final ImageDescriptor mImageDescriptor;

		private final String mKey;

		private Image mResult;

		public ImageRegistryRunnable(ImageDescriptor imageDescriptor, String key) {
			mImageDescriptor = imageDescriptor;
			mKey = key;
		}

		public void run() {
			// A cached image is reused. Only on a miss is a new image created from the descriptor
			// and stored under the key.
			mResult = IMAGE_REGISTRY.get(mKey);
			if (mResult == null) {
				mResult = mImageDescriptor.createImage();
				IMAGE_REGISTRY.put(mKey, mResult);
			}
		}

		public Image getResult() {
			return mResult;
		}
	};

	public static ImageDescriptor getImageDescriptorByElementId(String pointId, String aAttrNameId, String aAttrValueId, String aAttrNameResource) {
		IConfigurationElement element = getConfigurationElementByElementId(pointId, aAttrNameId, aAttrValueId);
		return getImageDescriptorByElementId(element, aAttrNameResource);
	}

	/**
	 * The icon path is resolved inside the contributing plugin by
	 * AbstractUIPlugin.imageDescriptorFromPlugin. The result is null when the attribute is absent.
	 */
	public static ImageDescriptor getImageDescriptorByElementId(IConfigurationElement element, String aAttrNameResource) {
		String extendingPluginId = element.getDeclaringExtension().getContributor().getName();
		String iconPath = element.getAttribute(aAttrNameResource);
		if (iconPath != null) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(extendingPluginId, iconPath);
		}
		return null;
	}

	/**
	 * Get object from <b>first</b> defined element.
	 */
	public static Object createObjectByElementId(String pointId, String aAttrNameId, String aAttrValueId, String aAttrNameClass) {
		IExtensionPoint point = getExtensionPoint(pointId);
		return createObjectByElementId(point, aAttrNameId, aAttrValueId, aAttrNameClass);
	}

	/**
	 * Create an object from every configuration element of the extension point.
	 */
	public static Object[] createObjectsByAttributeName(String pointId, String aAttrNameId) throws CoreException {
		// Creates one object per top-level element, in registry order, using the attribute named
		// aAttrNameId as the class attribute. Nested children are not visited, and the first
		// CoreException stops the loop.
		IExtensionPoint point = getExtensionPoint(pointId);
		IConfigurationElement[] configurationElements = point.getConfigurationElements();
		Object[] result = new Object[configurationElements.length];
		for (int i = 0; i < configurationElements.length; i++)
			result[i] = configurationElements[i].createExecutableExtension(aAttrNameId);
		return result;
	}

	/**
	 * Get the extension point with the given id, or <code>null</code> if no registry is available.
	 */
	public static IExtensionPoint getExtensionPoint(String pointId) {
		// Also yields null when the registry knows no extension point with this id.
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		if (extensionRegistry == null)
			return null;
		IExtensionPoint point = extensionRegistry.getExtensionPoint(pointId);
		return point;
	}

	/**
	 * Get the element specified by the id <code>aAttrValueId</code>.
	 */
	public static IConfigurationElement getConfigurationElementByElementId(String pointId, String aAttrNameId, String aAttrValueId) {
		IExtensionPoint point = getExtensionPoint(pointId);
		IConfigurationElement elementById = getElementById(point, aAttrNameId, aAttrValueId);
		return elementById;
	}

	/**
	 * Create an object from the element specified by the id <code>aAttrValueId</code>.
	 */
	public static Object createObjectByElementId(IExtensionPoint point, String aAttrNameId, String aAttrValueId, String aAttrNameClass) {
		// Returns null for no match or an empty class attribute. Unlike the overloads below, it
		// wraps a creation CoreException in a RuntimeException.
		IConfigurationElement element = getElementById(point, aAttrNameId, aAttrValueId);
		if (element == null)
			return null;
		String className = element.getAttribute(aAttrNameClass);
		if (className == null || className.length() == 0)
			return null;
		try {
			return element.createExecutableExtension(aAttrNameClass);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create an object from the element.
	 */
	public static Object createObjectByElementId(IConfigurationElement element, String aAttrNameClass) throws CoreException {
		// Same checks as the overload above, but the CoreException from creation propagates to the
		// caller.
		if (element == null)
			return null;
		String className = element.getAttribute(aAttrNameClass);
		if (className == null || className.length() == 0)
			return null;
		return element.createExecutableExtension(aAttrNameClass);
	}

	/**
	 * Create an object from the element.
	 */
	public static Object createObjectByElement(IConfigurationElement element, String aAttrNameClass) {
		if (element == null)
			return null;
		String className = element.getAttribute(aAttrNameClass);
		// Unlike the createObjectByElementId variants, a missing or empty class attribute is an
		// error here, not a null result.
		if (className == null || className.length() == 0) {
			String msg = MessageFormat.format("Configuration element does not define '{0}' attribute", aAttrNameClass);
			throw new IllegalArgumentException(msg);
		}
		try {
			return element.createExecutableExtension(aAttrNameClass);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the element specified by the id <code>aAttrValueId</code>.
	 */
	public static IConfigurationElement getElementById(IExtensionPoint point, String aAttributeName, String aAttributeValue) {
		IConfigurationElement[] configurationElements = point.getConfigurationElements();
		IConfigurationElement element = getElementById(configurationElements, aAttributeName, aAttributeValue);
		if (element != null)
			return element;
		return null;
	}

	/**
	 * Compares every element at the current level before descending, then searches each element's
	 * children recursively in order. With top-level A and B, where A's grandchild and B's child
	 * both match, the grandchild under A is found first. aAttributeValue must be non-null, and
	 * elements lacking the attribute never match.
	 */
	private static IConfigurationElement getElementById(IConfigurationElement[] aElements, String aAttributeName, String aAttributeValue) {
		for (int i = 0; i < aElements.length; i++) {
			String attribute = aElements[i].getAttribute(aAttributeName);
			if (aAttributeValue.equals(attribute)) {
				return aElements[i];
			}
		}
		for (int i = 0; i < aElements.length; i++) {
			IConfigurationElement element = getElementById(aElements[i].getChildren(), aAttributeName, aAttributeValue);
			if (element != null)
				return element;
		}

		return null;
	}

	/**
	 * Prints one line per extension point, showing its unique identifier; the extensions
	 * contributed to each point are not listed.
	 */
	public static void printExtensions(PrintWriter out) {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint[] extensionPoints = extensionRegistry.getExtensionPoints();
		for (IExtensionPoint extensionPoint : extensionPoints) {
			String uniqueIdentifier = extensionPoint.getUniqueIdentifier();
			out.println("Extension: " + uniqueIdentifier);
		}
	}

	/**
	 * Returns null for a null bundle; otherwise Platform.find yields null when the path does not
	 * exist in the bundle.
	 */
	public static URL find(Bundle bundle, String path) {
		if (bundle == null)
			return null;
		Path bundlePath = new Path(path);
		return Platform.find(bundle, bundlePath);
	}

	public static URL find(String bundleId, String path) {
		// Unlike getBundle, this lookup applies no readiness check.
		Bundle bundle = Platform.getBundle(bundleId);
		return find(bundle, path);
	}

	public static String getNamespace(IConfigurationElement element) {
		return element.getDeclaringExtension().getNamespace();
	}
}

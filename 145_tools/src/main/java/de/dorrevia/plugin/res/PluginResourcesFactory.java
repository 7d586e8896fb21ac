package de.dorrevia.plugin.res;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The editor resources of an XML namespace: the plug-ins contribute them to the extension point
 * {@value #EXTENSION_POINT_ID}, each an element whose {@code id} is the namespace and whose
 * {@code class} implements {@link IPluginResources}.
 */
public final class PluginResourcesFactory {

	public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.EditorResources";

	private static final Map<String, IPluginResources> RESOURCES = new ConcurrentHashMap<String, IPluginResources>();

	private PluginResourcesFactory() {
	}

	/**
	 * The resources contributed for the namespace, created once; null where none is contributed.
	 */
	public static IPluginResources getEditorResources(String namespace) {
		if (namespace == null) {
			return null;
		}
		IPluginResources result = RESOURCES.get(namespace);
		if (result == null) {
			result = create(namespace);
			if (result != null) {
				IPluginResources previous = RESOURCES.putIfAbsent(namespace, result);
				if (previous != null) {
					result = previous;
				}
			}
		}
		return result;
	}

	private static IPluginResources create(String namespace) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			if (namespace.equals(element.getAttribute("id"))) {
				try {
					return (IPluginResources) element.createExecutableExtension("class");
				} catch (CoreException e) {
					ILog.of(PluginResourcesFactory.class).log(new Status(IStatus.ERROR, element.getContributor().getName(),
							"Editor resources for " + namespace + " cannot be created", e));
				}
			}
		}
		return null;
	}
}

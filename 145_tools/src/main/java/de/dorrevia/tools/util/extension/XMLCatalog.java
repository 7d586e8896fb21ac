package de.dorrevia.tools.util.extension;

import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;

/**
 * Cached access to the file paths of the <code>uri</code> entries of all registered XML catalog contributions.
 */
public class XMLCatalog extends AbstractExtensionResolverWithSimpleKey<String> {

	/** The extension point id the XML-Catalog contribution is bound to. */
	private static final String EXTENSION_POINT_ID = "org.eclipse.wst.xml.core.catalogContributions";
	
	private static final String TAG_CONTRIBUTION = "catalogContribution"; //$NON-NLS-1$

	public static final String TAG_PUBLIC = "public"; //$NON-NLS-1$

	public static final String TAG_SYSTEM = "system"; //$NON-NLS-1$

	public static final String TAG_URI = "uri"; //$NON-NLS-1$

	/** The name of the identifying attribute. */
	private static final String ATTRIBUTE_KEY_NAME = "name";

	/** The singleton. */
	private static final XMLCatalog instance = new XMLCatalog();

	/**
	 * Supplies a grant Instance of this class, common over all usages.
	 * @return The current Instance of this class.
	 */
	public static XMLCatalog getInstance() {
		return instance;
	}

	@Override
	protected String getAttributeKeyName() {
		// Entries are keyed by their name attribute; the base resolver reads the key through
		// getExtensionKey.
		return ATTRIBUTE_KEY_NAME;
	}

	@Override
	protected String createExtensionElement(IConfigurationElement configurationElement) {
		try {
			// The uri attribute is resolved to a URL and then converted to a file path. An
			// IOException is rethrown unchecked.
			URL urlByElement = ExtensionPointUtils.getURLByElement(configurationElement, TAG_URI);
			String filePath = EclipseUtils.toFilePath(urlByElement);
			return filePath;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected String getExtensionPointID() {
		return EXTENSION_POINT_ID;
	}

	/**
	 * Supplies the URI for the given name {@code aName}.
	 *
	 * @param aName The name to get the URI for.
	 *
	 * @return The URI for aName or {@code null} if none is mapped.
	 */
	public String getURI(String aName) {
		// The cast holds because createExtensionElement only ever produces file path strings.
		Object object = get(aName);
		return (String)object;
	}

	@Override
	protected List<IConfigurationElement> getConfigurationElements(IExtensionPoint extensionPoint) {
		List<IConfigurationElement> configurationElements = super.getConfigurationElements(extensionPoint);
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement configurationElement : configurationElements) {
			String name = configurationElement.getName();
			if (TAG_CONTRIBUTION.equals(name)) {
				// Only the uri children of catalogContribution elements are collected. Public and
				// system entries are not read, and other top-level elements are skipped.
				IConfigurationElement[] children = configurationElement.getChildren(TAG_URI);
				result.addAll(Arrays.asList(children));
			}
		}
		return result;
	}
	
}

package de.dorrevia.tools.util.extension;

import de.dorrevia.mtext.workbench.common.util.AbstractExtensionResolver;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Ein Resolver, der für Keys vom Typ String implementiert ist.
 *
 * VALUE Typ des aufgelösten Wertes.
 */
public abstract class AbstractExtensionResolverWithSimpleKey<VALUE> extends AbstractExtensionResolver<String, VALUE> {

	/**
	 * Der Attribute-Name, der dem Key Wert liefert.
	 * 
	 * @return Attribute-Name
	 */
	protected abstract String getAttributeKeyName();

	/**
	 * Liefert den Key zu diesem ConfigurationElement.
	 * 
	 * @param configurationElement Das Objekt
	 * 
	 * @return Key
	 */
	@Override
	protected String getExtensionKey(IConfigurationElement configurationElement) {
		// The key is the value of the attribute named by getAttributeKeyName. An element without
		// that attribute yields a null key.
		String attributeKeyName = getAttributeKeyName();
		String attribute = configurationElement.getAttribute(attributeKeyName);
		return attribute;
	}
}

/*
 * Looks up the display name of the configuration extension whose id equals the text from the
 * sub-resolver. The lookup goes through the shared XMLConfigurationExtensionResolver instance
 * using a filter, and the node is not consulted. No match gives null rather than the empty string
 * that the attribute resolvers return.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.workbench.common.util.IObjectFilter;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtensionResolver;

import java.util.List;

import org.w3c.dom.Node;

public class ExtensionDisplayNameTextResolver extends AbstractTextResolver {

	public ExtensionDisplayNameTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	protected String doResolveText(String uri, Node node, String expressionText) {
		// The anonymous filter captures the effectively final expressionText and matches by exact,
		// case-sensitive equals against each extension's id; an extension whose id is null never
		// matches.
		IObjectFilter<XMLConfigurationExtension> objectFilter = new IObjectFilter<XMLConfigurationExtension>() {

			public boolean isSelected(XMLConfigurationExtension obj) {
				String id = obj.getId();
				return expressionText.equals(id);
			}
		};
		XMLConfigurationExtensionResolver extensionResolver = XMLConfigurationExtensionResolver.getInstance();
		List<XMLConfigurationExtension> selected = extensionResolver.select(objectFilter);
		// When several extensions share the id, the first one in the list returned by select wins.
		if (selected.isEmpty()) {
			return null;
		} else {
			String displayName = selected.get(0).getDisplayName();
			return displayName;
		}
	}

	/**
	 * Built by getFactory; the inherited overload lets a literal extension id be passed as plain
	 * text.
	 */
	private static class ExtensionDisplayNameTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new ExtensionDisplayNameTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new ExtensionDisplayNameTextResolverFactory();
	}

	public String toString() {
		return "Extension Display Name Text Resolver (" + this.getSubTextResolver() + ")";
	}

}

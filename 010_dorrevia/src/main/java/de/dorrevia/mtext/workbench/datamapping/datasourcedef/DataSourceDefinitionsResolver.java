/*
 * Turns each configuration element contributed to the data source definitions extension point into
 * a setting. It reads the id, display name and order attributes and instantiates the class named
 * by the class attribute. The base resolver, keyed by the id attribute, supplies the list that
 * DataSourceDefinitionStore filters and sorts.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.tools.util.extension.AbstractExtensionResolverWithSimpleKey;

import org.eclipse.core.runtime.IConfigurationElement;

public class DataSourceDefinitionsResolver extends
		AbstractExtensionResolverWithSimpleKey<DataSourceDefinitionExtensionPointSetting> {

	public static final String	EXTENSION_POINT_ID				= "de.dorrevia.mtext.workbench.datamapping.dataSourceDefinitions";

	public static final String	ATTRIBUTE_KEY					= "id";
	public static final String	ATTRIBUTE_CLASS					= "class";
	public static final String	ATTRIBUTE_DISPLAY_NAME			= "display_name";
	public static final String	ATTRIBUTE_ORDER					= "order";

	public DataSourceDefinitionsResolver() {
	}

	@Override
	protected String getAttributeKeyName() {
		return ATTRIBUTE_KEY;
	}

	@Override
	protected DataSourceDefinitionExtensionPointSetting createExtensionElement(IConfigurationElement configurationElement) {
		String id = configurationElement.getAttribute(ATTRIBUTE_KEY);
		String displayName = configurationElement.getAttribute(ATTRIBUTE_DISPLAY_NAME);

		String orderText = configurationElement.getAttribute(ATTRIBUTE_ORDER);

		// A missing order defaults to 0, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		int order = 0;
		if (orderText != null) {
			order = Integer.parseInt(orderText);
		}

		IDataSourceDefinition dsDef = (IDataSourceDefinition) ExtensionPointUtils.createObjectByElement(configurationElement,
				ATTRIBUTE_CLASS);

		return new DataSourceDefinitionExtensionPointSetting(id, displayName, dsDef, order);
	}

	protected String getExtensionPointID() {
		return EXTENSION_POINT_ID;
	}
}

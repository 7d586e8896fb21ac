/*
 * Defines the names of configuration files kept in the Configuration project. Each base name
 * yields an .xml and usually a .properties file name, a dash-prefixed suffix for server-specific
 * variants, and DocumentName constants in that project. The static methods build server-specific
 * names by prefixing a server name and a dash, and can replace the last extension with
 * .properties.
 */
package de.dorrevia.mtext.resource;

import de.dorrevia.mtext.util.StringUtilities;

public class ConfigurationResourceUtils {
	public static final String CONFIGURATION_PROJECT_NAME = "Configuration";

	/**
	 * Must stay above the DocumentName constants, because static fields initialize in textual
	 * order and those constructors would otherwise receive null.
	 */
	public static final FolderName CONFIGURATION_PROJECT = FolderName.fromProjectName(CONFIGURATION_PROJECT_NAME);

	/**
	 * Each group below derives its xml, properties, suffix and DocumentName values from one base,
	 * so changing a base renames the whole group.
	 */
	public static final String MTEXT_CONF_FILENAME_BASE = "mtext.conf";

	public static final String MTEXT_CONF_XML = MTEXT_CONF_FILENAME_BASE + ".xml";

	/**
	 * Server-specific variants end with this, e.g. 'srv1-mtext.conf.xml' ends with
	 * '-mtext.conf.xml', matching getServerSpecificConfigFileName output.
	 */
	public static final String SPECIFIC_MTEXT_CONF_XML_SUFFIX = "-" + MTEXT_CONF_XML;

	public static final DocumentName MTEXT_CONFIGURATION_DOCUMENT_NAME = new DocumentName(CONFIGURATION_PROJECT,
			MTEXT_CONF_XML);

	public static final String MTEXT_CONF_PROPERTIES = MTEXT_CONF_FILENAME_BASE + ".properties";

	public static final String SPECIFIC_MTEXT_CONF_PROPERTIES_SUFFIX = "-" + MTEXT_CONF_PROPERTIES;

	public static final DocumentName CONFIGURATION_MTEXT_PROPERTIES_NAME = new DocumentName
			(CONFIGURATION_PROJECT, MTEXT_CONF_PROPERTIES);

	public static final String MOMS_CONF_FILENAME_BASE = "moms.conf";

	public static final String MOMS_CONF_XML = MOMS_CONF_FILENAME_BASE + ".xml";

	public static final String SPECIFIC_MOMS_CONF_XML_SUFFIX = "-" + MOMS_CONF_XML;

	public static final DocumentName MOMS_CONFIGURATION_DOCUMENT_NAME = new DocumentName(CONFIGURATION_PROJECT,
			MOMS_CONF_XML);

	public static final String MOMS_CONF_PROPERTY = MOMS_CONF_FILENAME_BASE + ".properties";

	public static final String SPECIFIC_MOMS_CONF_PROPERTY_SUFFIX = "-" + MOMS_CONF_PROPERTY;

	public static final DocumentName MOMS_CONFIGURATION_PROPERTY_NAME = new DocumentName(CONFIGURATION_PROJECT,
			MOMS_CONF_PROPERTY);

	public static final String MOMS_MDO_CONF_FILENAME_BASE = "moms.mdo.conf";

	public static final String MOMS_MDO_CONF_XML = MOMS_MDO_CONF_FILENAME_BASE + ".xml";

	public static final String SPECIFIC_MOMS_MDO_CONF_XML_SUFFIX = "-" + MOMS_MDO_CONF_XML;

	public static final DocumentName MOMS_MDO_CONFIGURATION_DOCUMENT_NAME = new DocumentName(CONFIGURATION_PROJECT,
			MOMS_MDO_CONF_XML);

	public static final String MOMS_MDO_CONF_PROPERTY = MOMS_MDO_CONF_FILENAME_BASE + ".properties";

	public static final String SPECIFIC_MOMS_MDO_CONF_PROPERTY_SUFFIX = "-" + MOMS_MDO_CONF_PROPERTY;

	public static final DocumentName MOMS_MDO_CONFIGURATION_PROPERTY_NAME = new DocumentName(CONFIGURATION_PROJECT,
			MOMS_MDO_CONF_PROPERTY);

	/**
	 * Unlike the groups above, only the xml file names are defined here, with no suffix or
	 * DocumentName constant.
	 */
	public static final String MOMS_MDO_PROVIDERS_CONF_FILENAME_BASE = "moms.mdo.providers.conf";

	public static final String MOMS_MDO_PROVIDERS_CONF_XML = MOMS_MDO_PROVIDERS_CONF_FILENAME_BASE + ".xml";

	public static final String MOMS_MDO_CUSTOMVIEW_CONF_FILENAME_BASE = "moms.mdo.customview.conf";

	public static final String MOMS_MDO_CUSTOMVIEW_CONF_XML = MOMS_MDO_CUSTOMVIEW_CONF_FILENAME_BASE + ".xml";

	public static final String DATANODE_SUBTYPES_FILENAME_BASE = "data-node-subtypes.conf";

	public static final String DATANODE_SUBTYPES_CONF_XML = DATANODE_SUBTYPES_FILENAME_BASE + ".xml";

	public static final DocumentName DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME = new DocumentName
			(CONFIGURATION_PROJECT, DATANODE_SUBTYPES_CONF_XML);

	/**
	 * If StringUtilities.isEmpty accepts serverName, baseConfigName is returned unchanged;
	 * otherwise ('srv1', 'mtext.conf.xml') gives 'srv1-mtext.conf.xml'.
	 */
	public static String getServerSpecificConfigFileName(String serverName, String baseConfigName) {
		if (StringUtilities.isEmpty(serverName)) {
			return baseConfigName;
		} else {
			return serverName + "-" + baseConfigName;
		}
	}

	/**
	 * Continuing the example, 'srv1-mtext.conf.xml' becomes 'srv1-mtext.conf.properties', because
	 * only the text after the last dot is replaced.
	 */
	public static String getServerSpecificPropertyFileName(String serverName, String baseConfigName) {
		String serverSpecificConfigFileName = getServerSpecificConfigFileName
				(serverName, baseConfigName);
		String propertyName = removeExtension(serverSpecificConfigFileName) + ".properties";
		return propertyName;
	}

	/**
	 * Cuts at the last dot only when it is past index 0, so 'conf' and '.xml' are kept whole and
	 * then get '.properties' appended.
	 */
	private static String removeExtension(String fileName) {
		int separatorPos = fileName.lastIndexOf('.');
		String result = fileName;
		if (separatorPos > 0) {
			result = fileName.substring(0, separatorPos);
		}
		return result;
	}
}

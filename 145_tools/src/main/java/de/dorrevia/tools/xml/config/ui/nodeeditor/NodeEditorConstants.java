/*
 * Holds the string keys used to name node editor parameters. There are keys for locating the
 * master node and for describing parameter lists by XPath, display name, name and static
 * parameters. The parameter-list keys are repeated with vne_ and pfne_ prefixes, followed by flags
 * such as read-only, hide-if-not-exist and enable.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * Konstanten des NodeEditors
 * 
 * 
 */
public class NodeEditorConstants {
	
	
	/**
	 * Xpath fï¿½r Knoten, unter den die Parameter liegen: 1. an dem Knoten, der den Editorhintergrund besitzt 2. bzw. in der XSD ein Element darï¿½ber
	 */
	public final static String PARAM_MASTER_NODE_NAME = "master-node-name";
	public final static String PARAM_MASTER_NODE_XPATH = "master-node-xpath";
	
	
	
	//
	// Modellinformationen
	//
	public final static String PARAM_NAME_XPATH = "parameters-location-xpath";
	/**
	 * The "…_NAME" constant holds the display-name key and the "…_VALUE" constant holds the
	 * "parameter-name" key.
	 */
	public final static String PARAM_NAME_XPATH_NAME = "parameter-displayName";
	public final static String PARAM_NAME_XPATH_VALUE = "parameter-name";
	public final static String PARAM_NAME_STATIC_PARAMTERS = "static-parameters";
	
	//
	// Ort der Parametrisierungen
	//
	public final static String PARAM_NAME_VNE_XPATH = "vne_parameters-location-xpath";
	/**
	 * Repeats the unprefixed parameter-list keys one for one, each with a vne_ prefix.
	 */
	public final static String PARAM_NAME_VNE_XPATH_NAME = "vne_parameter-displayName";
	public final static String PARAM_NAME_VNE_XPATH_VALUE = "vne_parameter-name";
	public final static String PARAM_NAME_VNE_STATIC_PARAMTERS = "vne_static-parameters";
	
	/**
	 * The same four keys again, each with a pfne_ prefix.
	 */
	public final static String PARAM_NAME_PFNE_XPATH = "pfne_parameters-location-xpath";
	public final static String PARAM_NAME_PFNE_XPATH_NAME = "pfne_parameter-displayName";
	public final static String PARAM_NAME_PFNE_XPATH_VALUE = "pfne_parameter-name";
	public final static String PARAM_NAME_PFNE_STATIC_PARAMTERS = "pfne_static-parameters";

	
	
	//
	// Sonstiges
	//
	public final static String PARAM_NAME_XML_COUNT = "xmlCount";
	public final static String PARAM_NAME_XML_FILE = "xmlFile";
	/**
	 * Written "ReadOnly" in mixed case, unlike the other keys, so where it is used the spelling
	 * must match exactly.
	 */
	public final static String PARAM_NAME_READ_ONLY = "ReadOnly";
	
	public final static String PARAM_NAME_HIDE_IF_NOT_EXIST = "hide-if-not-exist";
	
	public final static String PARAM_NAME_ENABLE = "enable";
		
}

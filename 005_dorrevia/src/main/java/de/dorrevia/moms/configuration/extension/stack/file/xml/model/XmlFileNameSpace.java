package de.dorrevia.moms.configuration.extension.stack.file.xml.model;

import de.dorrevia.moms.configuration.model.Node;

/**
 * Definiert einen Namespace-Eintrag in der Namespace-Liste eines Messages-Extension.
 * 
 */
public class XmlFileNameSpace extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix and namespace are set independently and neither is checked, so either one may be
	 * null.
	 */
	private String prefix;
	private String namespace;

	/**
	 * Setzt den Namespace.
	 * 
	 * @param _namespace
	 */
	public void setNamespace(String _namespace) {
		this.namespace = _namespace;
	}

	/**
	 * Liefert den Namespace.
	 * 
	 * @return
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Setzt das Prefix des Namespace
	 * 
	 * @param _prefix
	 */
	public void setPrefix(String _prefix) {
		this.prefix = _prefix;
	}

	/**
	 * Liefert das Prefix des Namespace
	 * 
	 * @return
	 */
	public String getPrefix() {
		return prefix;
	}

}

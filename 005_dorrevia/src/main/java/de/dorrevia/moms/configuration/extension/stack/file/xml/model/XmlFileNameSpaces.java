package de.dorrevia.moms.configuration.extension.stack.file.xml.model;

import de.dorrevia.moms.configuration.model.Node;

import java.util.List;

/**
 *Definiert die Namespace-Liste eines Messages-Extension. 
 */
public class XmlFileNameSpaces extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * The default namespace is kept apart from the prefixed entries in the list; both stay null
	 * until set.
	 */
	private String defaultNamespace;
	/**
	 * Stored by reference, and prefixes are not checked for duplicates here.
	 */
	private List<XmlFileNameSpace> listOfXmlFileNameSpaces;

	/**
	 * Setzt den Default-Namespace der Xml-Datei.
	 * 
	 * @param _defaultNamespace
	 */
	public void setDefaultNamespace(String _defaultNamespace) {
		this.defaultNamespace = _defaultNamespace;
	}

	/**
	 * Liefert den Default-Namespace der Xml-Datei.
	 * 
	 * @return
	 */
	public String getDefaultNamespace() {
		return defaultNamespace;
	}

	/**
	 * Setzt die Namespace-Liste der Xml-Datei.
	 * 
	 * @param _listOfXmlFileNameSpaces
	 */
	public void setListOfXmlFileNameSpaces(List<XmlFileNameSpace> _listOfXmlFileNameSpaces) {
		this.listOfXmlFileNameSpaces = _listOfXmlFileNameSpaces;
	}

	/**
	 * Liefert die Namespace-Liste der Xml-Datei
	 * 
	 * @return
	 */
	public List<XmlFileNameSpace> getListOfXmlFileNameSpaces() {
		return listOfXmlFileNameSpaces;
	}

}

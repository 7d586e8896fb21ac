package de.dorrevia.moms.configuration.extension.stack.file.xml.model;

import de.dorrevia.moms.configuration.model.Node;

import java.util.List;

/**
 * Definiert das Root-Element einer Xml-Konfigurationen.
 * 
 */
public class XmlFileContentRoot extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * Root namespace and name are not validated and stay null until set.
	 */
	private String rootNamespace;
	private String rootName;

	/**
	 * The setter stores the caller's list itself, not a copy, so later changes to that list show
	 * up here; null until set.
	 */
	private List<XmlFileElement> listOfXmlFileElements;

	/**
	 * Null until set, so callers must check it before reading any namespace entry.
	 */
	private XmlFileNameSpaces xmlFileNameSpaces;

	/**
	 * Setzt die Kind-Elemente.
	 * 
	 * @param _listOfXmlFileElements
	 */
	public void setListOfXmlFileElements(List<XmlFileElement> _listOfXmlFileElements) {
		this.listOfXmlFileElements = _listOfXmlFileElements;
	}

	/**
	 * Liefert die Liste der Kind-Elemente.
	 * 
	 * @return
	 */
	public List<XmlFileElement> getListOfXmlFileElements() {
		return listOfXmlFileElements;
	}

	/**
	 * Setzt den Namen des Root-Elements.
	 * 
	 * @param _rootName
	 */
	public void setRootName(String _rootName) {
		this.rootName = _rootName;
	}

	/**
	 * Liefert den Namen des Root-Elements.
	 * 
	 * @return
	 */
	public String getRootName() {
		return rootName;
	}

	/**
	 * Setzt die Namespace-Konfigurationen.
	 * 
	 * @param _xmlFileNameSpaces
	 */
	public void setXmlFileNameSpaces(XmlFileNameSpaces _xmlFileNameSpaces) {
		this.xmlFileNameSpaces = _xmlFileNameSpaces;
	}

	/**
	 * Liefert die Namespace-Konfigurationen.
	 * 
	 * @return
	 */
	public XmlFileNameSpaces getXmlFileNameSpaces() {
		return xmlFileNameSpaces;
	}

	/**
	 * Setzt den Namespace des Root-Elements.
	 * 
	 * @param _rootNamespace
	 */
	public void setRootNamespace(String _rootNamespace) {
		this.rootNamespace = _rootNamespace;
	}

	/**
	 * Liefert den Namespace des Root-Elements.
	 * 
	 * @return
	 */
	public String getRootNamespace() {
		return rootNamespace;
	}

}

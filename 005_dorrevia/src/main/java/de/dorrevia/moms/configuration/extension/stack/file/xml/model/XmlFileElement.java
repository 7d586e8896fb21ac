package de.dorrevia.moms.configuration.extension.stack.file.xml.model;

import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName;
import de.dorrevia.moms.configuration.model.Node;

import java.util.List;

/**
 * Definiert ein Element eines Xml-Dokuments ohne Root-Element.
 * 
 */
public class XmlFileElement extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string instead of null, but the setter stores whatever it gets, so
	 * getElementNamespace can still return null.
	 */
	private String elementNamespace = new String("");
	private String elementName;
	/**
	 * Kept as a plain String; no format or range is checked here.
	 */
	private String elementOccurrence;

	/**
	 * Child elements have this same type, so elements form a tree of any depth. The list is null
	 * until set and is stored by reference.
	 */
	private List<XmlFileElement> listOfXmlFileElements;
	/**
	 * The element value uses the same PartOfFileName type as each attribute entry; null until set.
	 */
	private PartOfFileName xmlFileElementValue;

	/**
	 * Stored and returned as the same list object; may be null if no attributes were set.
	 */
	private List<PartOfFileName> listOfXmlFileElementAttributes;

	/**
	 * Setzt die Liste der Liste der Kind-Elemente
	 * 
	 * @param _listOfXmlFileElements
	 */
	public void setListOfXmlFileElements(List<XmlFileElement> _listOfXmlFileElements) {
		this.listOfXmlFileElements = _listOfXmlFileElements;
	}

	/**
	 * Liefert die Liste der Liste der Kind-Elemente
	 * 
	 * @return
	 */
	public List<XmlFileElement> getListOfXmlFileElements() {
		return listOfXmlFileElements;
	}

	/**
	 * Setzt den Wert des Elements.
	 * 
	 * @param _xmlFileElementValue
	 */
	public void setXmlFileElementValue(PartOfFileName _xmlFileElementValue) {
		this.xmlFileElementValue = _xmlFileElementValue;
	}

	/**
	 * Liefert den Wert des Elements.
	 * 
	 * @return
	 */
	public PartOfFileName getXmlFileElementValue() {
		return xmlFileElementValue;
	}

	/**
	 * Setzt den Namen des Elements.
	 * 
	 * @param _elementName
	 */
	public void setElementName(String _elementName) {
		this.elementName = _elementName;
	}

	/**
	 * Liefert den Namen des Elements.
	 * 
	 * @return
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * Setzt die Häufigkeit des Auftretens des Elements.
	 * 
	 * @param _elementOccurrence
	 */
	public void setElementOccurrence(String _elementOccurrence) {
		this.elementOccurrence = _elementOccurrence;
	}

	/**
	 * Liefert die Häufigkeit des Auftretens des Elements.
	 *
	 * @return
	 */
	public String getElementOccurrence() {
		return elementOccurrence;
	}

	/**
	 * Setzt den Namespace des Elements.
	 * 
	 * @param _namespace
	 */
	public void setElementNamespace(String _namespace) {
		this.elementNamespace = _namespace;
	}

	/**
	 * Liefert den Namespace des Elements.
	 */	
	public String getElementNamespace() {
		return elementNamespace;
	}

	/**
	 * Setzt die Attribut-Liste des Elements.
	 * 
	 * @param _listOfXmlFileElementAttributes
	 */
	public void setListOfXmlFileElementAttributes(List<PartOfFileName> _listOfXmlFileElementAttributes) {
		this.listOfXmlFileElementAttributes = _listOfXmlFileElementAttributes;
	}

	/**
	 * Liefert die Attribut-Liste des Elements.
	 * 
	 * @return
	 */
	public List<PartOfFileName> getListOfXmlFileElementAttributes() {
		return listOfXmlFileElementAttributes;
	}

}

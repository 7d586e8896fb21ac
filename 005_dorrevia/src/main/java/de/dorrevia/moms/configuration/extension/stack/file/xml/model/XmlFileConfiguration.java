package de.dorrevia.moms.configuration.extension.stack.file.xml.model;

import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;

/**
 * Konfigurationsobjekt für die Transformation von Xml-Dateien.
 */
public class XmlFileConfiguration extends BasicFileConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;		
	public static final String ELEMENT_NAME_XML_FILE_CONFIGURATION = "XmlFileConfiguration";
	public static String KEY_OF_DEFAULT_NAMESPACE = "default";
	
	/**
	 * Defaults to false, so the XML structure is logged only after setLogXmlStructure(true) is
	 * called.
	 */
	private boolean logXmlStructure = false;
	
	/**
	 * Stays null until setXmlFileContentRoot is called; the getter returns it unchecked.
	 */
	private XmlFileContentRoot xmlFileContentRoot;
	
	/**
	 * Konstruktor; setzt den Dateityp auf "xml".
	 */
	public XmlFileConfiguration() {
		// The file type is set in the constructor, so every new instance starts with type "xml"
		// before any other setter runs.
		super.setTypeOfFile("xml");
	}

	/**
	 * Setzt die Root-Element-Konfiguration
	 * 
	 * @param _xmlFileContentRoot
	 */
	public void setXmlFileContentRoot(XmlFileContentRoot _xmlFileContentRoot) {
		this.xmlFileContentRoot = _xmlFileContentRoot;
	}

	/**
	 * Liefert die Root-Element-Konfiguration.
	 * 
	 * @return
	 */
	public XmlFileContentRoot getXmlFileContentRoot() {
		return xmlFileContentRoot;
	}

	/**
	 * Legt fest, ob die Struktur der eingelesen Xml-Datei auf Debug geloggt werden soll. 
	 * 
	 * @param _logXmlStructure
	 */
	public void setLogXmlStructure(boolean _logXmlStructure) {
		this.logXmlStructure = _logXmlStructure;
	}

	/**
	 * Liefert, ob die eingelesene Xml-Struktur auf Debug geloggt werden soll.
	 * 
	 * @return
	 */
	public boolean getLogXmlStructure() {
		return logXmlStructure;
	}

}

package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * Enum fï¿½r die verschiedenen Aktionen, bei denen ein 
 * PropertyChangeEvent bei einem NodeValueProvider gespawned wird
 * 
 *
 */
public enum NodeValueProviderChangeValueType {
	/**
	 * Der Node wurde gesetzt, d.h. sein Wert wurde ursprï¿½nglich aus dem DOM-Baum 
	 * ausgelesen. Der Vorgang ist reines lesen und verï¿½ndert somit noch nichts am
	 * DOM-Baum bzw. darf dies auch nicht tun!
	 */
	SET_NODE, 
	
	/**
	 * Der Wert hat sich innerhalb der Maske geï¿½ndert. 
	 */
	CHANGE_VALUE

}

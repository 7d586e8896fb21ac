package de.dorrevia.tools.xml.config.ui.nodeeditor;

import org.w3c.dom.Element;

/**
 * Interface fï¿½r CompositValueprovider die Nodeeditoren enthalten
 * 
 * 
 */
public interface INodeEditorsCompositeValueProvider {
	/**
	 * Updatet die Anzeige aller Nodezustï¿½nde und ï¿½ndert je nach
	 * Validierung die anzeige (Fehlermarkierung rot/gelb)
	 * 
	 * @param element
	 */
	public void updateNodeEditors(Element element);
}

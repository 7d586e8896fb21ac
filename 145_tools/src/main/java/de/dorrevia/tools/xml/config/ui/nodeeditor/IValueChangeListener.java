package de.dorrevia.tools.xml.config.ui.nodeeditor;

import java.beans.PropertyChangeEvent;

/**
 * 
 * InterfÃ¤ce Ã¼ber einen Value Change Event wird hier definiert
 * 
 */

public interface IValueChangeListener {

	/**
	 * wird innerhalb des INodeValueProvider.setNode aufgerufen. Kï¿½nnte auch
	 * direkt davon uebernommen werden
	 */
	public abstract void setNode(PropertyChangeEvent propertyChangeEvent);
	
	/**
	 * Wird gefeuert, wenn der Wert innerhalb der Maske bei einem 
	 * NodeValueProvider geandert wird.
	 * 
	 * @param wrappedEvent  Original PropertyChangeEvent + Information ob das Event nur gefeuert wurde, 
	 * 						weil sich der Knoten geï¿½ndert hat oder nur der Wert, nï¿½mlich Information
	 * 						ï¿½ber NodeValueProviderChangeValueType
	 * 
	 * */
	public abstract void valueChange(PropertyChangeEvent wrappedEvent);

	/**
	 * Wird (synchron) aufgerufen, wenn vom Benutzer Desktop ein Wert verï¿½ndert wird.
	 * Listener, die eine sehr aufwendige Validierung (z.B. Prüfen einer XPath-Auswertung)
	 * durchführen, benötigen diesen Aufruf, um entsprechenden Caches zu setzen
	 */
	public abstract void startModifyValue(PropertyChangeEvent wrappedEvent);
	
	/**
	 * Wird unmittelbar nach {@link startModifyValue} aufgerufen. Diese Methode
	 * ist dafür gedacht, Information, die nur für die aktuelle Verarbeitung 
	 * von Belang ist, zu löschen.
	 */
	public abstract void finishModifyValue(PropertyChangeEvent wrappedEvent);

}

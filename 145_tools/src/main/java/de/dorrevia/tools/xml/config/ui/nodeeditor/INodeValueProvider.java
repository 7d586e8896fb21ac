package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.config.ui.editors.IXMLMultiPageEditorProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.model.INodeDeclaration;

import org.w3c.dom.Node;

/**
 * Basisinterface fï¿½r alle INodeValueProviders. Diese Klassen implementieren
 * die Schnittstelle zwischen den existierenden Elementen in der XML-Datei und
 * den NodeEditor, um diese mit Leben zu fuellen, bzw. gelï¿½schte Nodes zu
 * entfernen.
 * 
 */
public interface INodeValueProvider extends Cloneable {
	/**
	 * Liefert den Inhalt des Nodes
	 * 
	 * @return Inhalt oder <code>null</code>
	 */
	public String getValue();

	/**
	 * Liefert den berechneten Inhalt (falls dieser mit einem eigenen Parser
	 * berechnet wurde)
	 */
	public String getCalculatedValue();

	// ---------------------------------------
	// Set
	// ---------------------------------------
	/**
	 * a) ï¿½ndert den Nodewert anhï¿½ngig vom XML-Tag oder b) erzeugt die
	 * notwendigen Tags innerhalb der XML-Datei
	 * 
	 * @param value
	 *            neuer Wert oder <code>null</code> wenn Node innerhalb der XML
	 *            gelï¿½scht werden soll
	 */
	public boolean setValue(String value);

	/**
	 * Liefert den Inhalt des Nodes im definierten Format
	 * 
	 * @return Inhalt oder <code>null</code>
	 */
	public String getStringValue(boolean calculated);

	// ---------------------------------------
	// Handling der Events. Gedacht fuer z.B.
	// Validierungen.
	// ---------------------------------------
	/**
	 * Hinzufuegen eines Listener
	 * 
	 * @param listener
	 */
	public void addValueChangeListener(IValueChangeListener listener);

	/**
	 * Entfernen eines Listener
	 * 
	 * @param listener
	 */
	public void removeValueChangeListener(IValueChangeListener listener);

	/**
	 * dispose aufrufen
	 */
	public void dispose();

	/**
	 * Unlike resetNode, this returns nothing, so the caller cannot tell whether a node was
	 * removed.
	 */
	public void disposeNode();

	public String getNodeName();

	/**
	 * Providers form a parent chain. The factory receives the parent when it creates a provider.
	 */
	public INodeValueProvider getParent();

	/**
	 * Erzeugt einen Clone des Providers
	 * 
	 * @return geclontes Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException;

	/**
	 * Liefert eine Liste mit Namen/Wert-Paaren, die innerhalb des Document aus
	 * der XML ausgelesen werden kï¿½nnen. Diese Liste wird verwendet, um
	 * dynamische Combo-Boxen mit den entsprechenden Inhalten zu fï¿½llen.
	 * 
	 * @param xpathExpression
	 * @return Memoryobjekte
	 */
	public NameValuePair[] resolveXPathEntryNamesAndValues(
			String xpathExpression);

	/**
	 * Liefert den Default Wert des Nodes
	 */
	public String getDefaultValue();

	/**
	 * Liefert eine boolschen Wert ob der Wert gueltig ist
	 * 
	 * @param value
	 *            Wert der ueberprueft werden soll
	 * @return ist der Wert Gueltig?
	 */
	public boolean isValid(String value);

	/**
	 * Liefert den Invalid Hint, der fuer nicht valide Werte als
	 * Statusmeldungen verwendet werden kann
	 */
	public String getValidValueTooltip();

	/**
	 * Resetet den Node komplette, wird derzeit fuer dynamische Attributes
	 * verwendet, da diese nur temporï¿½r existieren.
	 * 
	 * @return true wenn der Node geloescht wurde, ansonsten false
	 */
	public boolean resetNode();

	/**
	 * Liefert den XMLMultiPageEditorProvider
	 * 
	 * @return XMLMultiPageEditorProvider
	 */
	public IXMLMultiPageEditorProvider getXMLEditorProvider();

	/**
	 * Setzt den XMLMultiPageEditorProvider
	 */
	public void setXMLEditorProvider(
			IXMLMultiPageEditorProvider xmlEditorProvider);

	/**
	 * Returns plain values, whereas resolveXPathEntryNamesAndValues returns name/value pairs for
	 * combo boxes. Both flags must always be given; there is no overload with defaults.
	 */
	public String[] resolveXPathNodeValues(String xPathExpression,
			boolean createEmptyNodeValue, boolean forceResolvePathWithDefaults);

	/**
	 * Ermittelt, ob dieser ValueProvider sich auf den ï¿½bergebenen Node
	 * bezieht.
	 * 
	 * @param n
	 */
	public boolean equalNode(Node n);

	public INodeDeclaration getNodeDeclaration();

	/**
	 * setValue(null) deletes the node from the XML, so afterwards callers should not assume this
	 * still returns a node in the document.
	 */
	public Node getNode();
	
	public Node getDefaultNode();
	
	public Node getDefaultParentNode();

	/**
	 * Lets callers detect a missing value without relying on getValue, which can also return null.
	 */
	public boolean isValueNotExist();

	/**
	 * Wird (synchron) aufgerufen, wenn vom Benutzer Desktop ein Wert verï¿½ndert wird.
	 * Listener, die eine sehr aufwendige Validierung (z.B. Prüfen einer XPath-Auswertung)
	 * durchführen, benötigen diesen Aufruf, um entsprechenden Caches zu setzen in finishModifyValue 
	 * die Informationen wieder zu löschen
	 */
	public void startUserModifyValue();
	
	/**
	 * @see startUserModifyValue
	 */
	public void finishUserModifyValue();
}

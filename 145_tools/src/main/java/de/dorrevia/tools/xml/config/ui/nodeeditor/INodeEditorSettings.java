package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Diese Interface beinhaltet alle beim Erzeugen notwendigen Daten
 * 
 * 
 */
public interface INodeEditorSettings extends Comparable<INodeEditorSettings> {
	/**
	 * Liefert die Id des Editors der fuer diese Node zust‰ndig ist
	 * 
	 * @return Editor Id oder <code>null</code> wenn die Nodedeclaration diesen
	 *         Eintrag nicht besitzt!
	 */
	public String getEditorId();

	/**
	 * liefert den Label fuer den Editor
	 */
	public String getEditorLabelText();

	/**
	 * get the editor parameter value by key of a node declaration which is pre-measured with the property "nodeEditorParameter"
	 * @param key  attribute "key" of a node declaration
	 * @return the value of the attribute "value" of this node declaration
	 */
	public String getEditorParamValue(String key);
	
	/**
	 * get the editor parameter value by key of a node declaration
	 * If no editor parameter is defined on the node declaration or the key is not found, the function returns <code>null</code> or an empty String.  
	 * @param key attribute "key" of a node declaration
	 * @param node the node which the editor parameter defined on
	 * @return	the value of the attribute "exp:resolveValue" of the editor parameter, and logically the value will be refreshed when the value of the node changed.
	 * 					<code>null</code> or an empty String <code>""</code> if the parameter does not be defined or the key is not found.
	 */
	public String getEditorParamValue(String key, Node node);

	/**
	 * Liefert die Maps mit den einstellungen fï¿½r den Editor
	 * 
	 * @return Map mit Parametern oder <code>null</code> wenn keine
	 *         Editor-Parameter verfuegbar sind.
	 */
	public Map<String, String> getEditorParamValues();

	/**
	 * Liefert den Parameter-Eintrag fuer den gewuenschten Key
	 * 
	 * @return Node Information fï¿½r einen Parametereintrag
	 */
	public INodeGuiInfo.IEditorParam getEditorParam(String key);

	/**
	 * Liefert die Information fuer diesen Node
	 */
	public INodeDeclaration getNodeDeclaration();

	/**
	 * Liefert den Label fuer den Eintrag
	 */
	public String getLabelText();

	/**
	 * Liefert den Tooltip ï¿½ber diesen Eintrag
	 */
	public String getTooltipText();

	/**
	 * Liefert den Tooltip als HTML zurï¿½ck
	 */
	public String getTooltipHtmlText();

	/**
	 * Primitive results, so unlike getDefaultValue or getEditorParamValue, isRequired and isFixed
	 * never return null.
	 */
	public boolean isRequired();

	/**
	 * Liefert den default Wert, der fuer diesen Eintrag verwendet wird
	 */
	public String getDefaultValue();

	public boolean isFixed();

	/**
	 * Liefert die Section, in dem der Eintrag plaziert werden soll
	 */
	public String getSectionName();

	/**
	 * Liefert true, wenn dieser Eintrag ueberhaupt einen Wert hat
	 */
	public boolean hasValue();

	/**
	 * Liefert die Information ueber den uebergeordneten Eintrag in der XSD,
	 * wenn dieser ï¿½berhaupt noch einen Eintrag in der XSD besitzt, ansonsten
	 * <code>null</code>
	 */
	public INodeDeclaration getParentNodeDeclaration();

	/**
	 * Prï¿½ft ob es einen Editor fï¿½r diese Node gibt
	 * 
	 * @return true wenn es einen Editor gibt
	 */
	public boolean hasEditor();
	

	/**
	 * Clont das Objekt
	 * @return geclontes Objekt
	 */
	public Object clone();
	
	/**
	 * Prefix for editor parameter keys. It is the only setting in this interface with a setter, so
	 * it can change after creation.
	 */
	public String getEditorParametersPrefix();

	/**
	 * Mutates this instance. A caller that needs a different prefix for one editor can work on a
	 * clone() instead.
	 */
	public void setEditorParametersPrefix(String paramPrefix);

}

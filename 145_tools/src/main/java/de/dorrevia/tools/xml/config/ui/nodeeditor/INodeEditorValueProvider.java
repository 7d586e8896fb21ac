package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * Implementation der IValueProvider fuer Komponenten innerhalb einer
 * NodeEditorControl
 */
public interface INodeEditorValueProvider {
	/**
	 * Liefert den Wert des Editors
	 */
	public String getValue();

	/**
	 * Setzt den Wert des Editors
	 * 
	 * @param value
	 */
	public void setValue(String value);

	/**
	 * Fï¿½gt der internen Valuechangelistener-Liste einen (weiteren) neuen
	 * Listener hinzu
	 * 
	 * @param listener
	 */
	public void addValueChangeListener(IValueChangeListener listener);

	/**
	 * Entfernt einen Listener ï¿½ber den eine ï¿½nderung der Daten mitgeteilt
	 * wird
	 * 
	 * @param p
	 */
	public void removeValueChangeListener(IValueChangeListener p);

	/**
	 * Prueft ob der Wert gueltig ist
	 * 
	 * @param value
	 * @return true wenn der Wert gï¿½ltig ist, sonst false
	 */
	public boolean isValidValue(String value);

	/**
	 * Liefert eine Referenz auf die Instanz der NodeEditor, dem diese Klasse
	 * angehï¿½rt
	 * 
	 * @return referenz auf die NodeEditor
	 */
	public INodeEditor getNodeEditor();
}

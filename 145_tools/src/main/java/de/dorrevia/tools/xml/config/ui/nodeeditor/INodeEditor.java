package de.dorrevia.tools.xml.config.ui.nodeeditor;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Ermoeglicht das Editieren eines einzelnen Knotens
 * 
 * 
 */
public interface INodeEditor {
	/**
	 * Liefert die mit diesem Editor verbundenen Einstellungen.
	 * 
	 * @return Editor-Einstellungen
	 */
	public INodeEditorSettings getSettings();

	/**
	 * Setzt die mit diesem Editor verbundenen Einstellungen.
	 * 
	 * @param settings
	 *            Editor-Einstellungen
	 */
	public void setSettings(INodeEditorSettings settings);

	/**
	 * @param composite
	 * @param toolkit
	 * @param style
	 *            Format: SWT.CENTER or SWT.VERTICAL
	 */
	public void createContent(Composite composite, FormToolkit toolkit,
			int style);

	/**
	 * Gets the node value provider that delivers the data for this node editor.
	 * 
	 * @return Node value provider. Can not be <code>null</code>.
	 */
	public INodeValueProvider getValueProvider();

	/**
	 * Sets the node value provider that delivers the data for this node editor.
	 * 
	 * @param valueProvider
	 *            Node value provider. Can not be <code>null</code>.
	 */
	public void setValueProvider(INodeValueProvider valueProvider);

	/**
	 * Refreshes the value of the node editor.
	 */
	public void refreshValue();

	/**
	 * Liefert eine Implementation des eigentlichen Editors, z.B. des Editors
	 * innerhalb der NodeEditorControl
	 */
	public INodeEditorValueProvider getNodeEditorValueProvider();

	/**
	 * Ermittelt, ob die Editor-Komponente den Eingabefocus besitzt.
	 */
	public boolean isFocusControl();

	/**
	 * Setzt den Fokus auf diesen Editor
	 */
	public boolean setFocus();

	/**
	 * Prueft ob der Editor aktiv ist
	 */
	public boolean isEnabled();

	/**
	 * Aktiviert den Editor
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Setzt den modus des NodeEditor neu.
	 * 
	 * @param nodeEditorSettings
	 * @param e
	 */
	public void changeAnotherEditor(
			INodeEditorSettings nodeEditorSettings, PropertyChangeEvent e);

	/**
	 * Muss immer aufgerufen werden, wenn der Editor nicht mehr benoetigt wird.
	 */
	public void dispose();

	/**
	 * Determines if this node editor has been already disposed.
	 * 
	 * @return <code>true</code> if this node editor is disposed. Otherwise.
	 *         return <code>false</code>.
	 */
	public boolean isDisposed();

	/**
	 * Aktualisiert die Anzeige des Validierungsfehlers
	 */
	public void refreshValidityIndicator();

	/**
	 * Liefert einen Hinweis ob der Wert des NodeEditor komplette bzw. korrekt
	 * ist
	 * 
	 * @return False wenn der Wert unvollstaendig ist
	 */
	public boolean isComplete();

	/**
	 * Selects all data in the node editor.
	 */
	public void selectAll();
}

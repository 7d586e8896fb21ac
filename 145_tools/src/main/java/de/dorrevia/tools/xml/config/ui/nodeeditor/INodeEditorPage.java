package de.dorrevia.tools.xml.config.ui.nodeeditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.w3c.dom.Node;

/**
 * eine Seite eines MultiPageEditors
 * 
 * 
 */
public interface INodeEditorPage {
	/**
	 * Liefert den ValueProvider, der weiss, welcher Wert mit welchem Editor in
	 * dieser Page zusammengehï¿½rt
	 */
	public INodeEditorsCompositeValueProvider getValueProvider();
	

	/**
	 * Releases the page. The composite from getComposite and the editors from getNodeEditor belong
	 * to it.
	 */
	public void dispose();

	/**
	 * Layout and layout data mirror the SWT Composite accessors, so a page can be placed like a
	 * control.
	 */
	public Layout getLayout();

	public void setLayout(Layout layout);

	public Object getLayoutData();

	public void setLayoutData(Object layoutData);

	/**
	 * Liefert die Composite der Page
	 */
	public Composite getComposite();

	/**
	 * Settings for the whole page, as opposed to the INodeEditorSettings of a single editor.
	 */
	public INodeEditorPageSettings getSettings();

	/**
	 * Prueft ob die Composite eine Extension-Node enthï¿½lt
	 */
	public boolean containsExtension();

	/**
	 * Registriert einen Listener fï¿½r ï¿½nderungen von Werten im Extension-Nodebereich
	 * @param listener
	 */
	public void addExtensionValueProviderChangeListener(IValueChangeListener listener);

	/**
	 * Registriert einen Listener fï¿½r ï¿½nderungen von Werten innerhalb der Page 
	 * @param listener
	 */
	public void addValueProviderChangeListener(IValueChangeListener listener);

	/**
	 * Liefert den Editor der zu einer Node gehoert
	 * @param node
	 */
	public INodeEditor getNodeEditor(Node node);
	
	

}

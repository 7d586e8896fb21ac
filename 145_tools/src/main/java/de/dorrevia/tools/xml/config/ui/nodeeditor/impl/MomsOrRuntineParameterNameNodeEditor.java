package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;

import java.beans.PropertyChangeEvent;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Editor zum Editieren von Parameter-Namen. In Abhängigkeit von einem anderen Wert (des
 * überwachten Nodes) wird ein entsprechender Unter-Editor erzeugt oder zerstört. Entspricht der
 * Wert einem der Vergleichswerte, so wird eine Combo-Box darunter eingeblendet. Andernfalls wird ein
 * Textfeld eingeblendet.
 *
 */
public class MomsOrRuntineParameterNameNodeEditor extends BaseNodeEditor
	{
	// Parameter-Wert für die Angabe des Vergleichswertes für den MOMS-Parameter-Code.
	private static final String EDITOR_PARAM_PARAMETER_TYPE_MOMS_VALUE = "moms-type-identifirer";
	
	// Parameter-Wert für die Angabe des Vergleichswertes für den RUNTIME-Parameter-Code.
	private static final String EDITOR_PARAM_PARAMETER_TYPE_RUNTIME_VALUE = "runtime-type-identifirer";
	
	// Composite, in den sich der Sub-Editor befindet.
	private Composite mSubEditorComposite;
	
	// Aktueller Sub-Editor
	private BaseNodeEditor mSubNodeEditor;
	
	// Flag, ob der Sub-Editor enabled ist
	private boolean mSubEditorEnabled = true;
	
	// Toolkit für das Erzeugen des Sub-Editors
	private FormToolkit mToolkit;
	
	// Anzahl an Spalten, die die Enltren des Sub-Layouts besitzen
	private final int mSubEditorCompositeLayoutColumns = 1;
	
	// Wert, wenn es sich um einen MOMS-Parameter-Namen handelt
	private String mEditorParamMomsTypeIdentifier;
	
	// Wert, wenn es sich um einen RUNTIME-Parameter-Namen handelt
	private String mEditorParamRuntimeTypeIdentifier;
	

	/**
	 * Konstrukcor
	 */
	public MomsOrRuntineParameterNameNodeEditor()
		{
		}

	// ------------------------------------------------------------------------

	/**
	 * Liefert das Basis-SWT-Control des Editors (Abgeleitete Klassen überschreiben diese
	 * Funktion und liefern, wenn anwendbar, eine dargestelltes Control zurück). Das Basis-
	 * Control wird auch als Zuordnungsobjekt für diverse Zuordnungen (z. B. für das Ermitteln
	 * des Veranden-Editors, falls Probleme bei der Validierung dargestellt werden sollen) genutzt.
	 * @return 	Basis-SWT-Control des Editors bzw. null, wenn kein entsprechendes Control existiert.
	 */
	protected Control getBaseControl()
		{
		// The sub-editor's control is returned when present, so validation markers attach to the
		// visible control. Otherwise the composite is returned.
		if(mSubNodeEditor != null)
			{
			return mSubNodeEditor.getBaseControl();
			}
		
		return mSubEditorComposite;
		}
	
	// ------------------------------------------------------------------------

	@Override
	public int getNumberOfControls()
		{
		// 1 counts the sub-editor composite itself.
		int result = 1;
		
		if(mSubNodeEditor != null) result += mSubNodeEditor.getNumberOfControls();
		
		return result;
		}
	
	// ------------------------------------------------------------------------

	@Override
	protected void setControlValue(String textValue, boolean disableFireListener)
		{
		if(mSubNodeEditor != null)
			{
			mSubNodeEditor.setControlValue(textValue, disableFireListener);
			}
		}
		
	// ------------------------------------------------------------------------
	
	/**
	 * Erzeugt, wenn notwendig, den anderen Editor oder zerstört ihn
	 * @param nodeEditorSettings Einstellungen des Nodes, dessen Wert sich geändert hat.
	 * @param pce Ereignis der Wertänderung
	 */
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent pce)
		{
		/*
		 * Feldwert des gefeuerten Ereignisses ermitteln
		 */
		super.onChangeAnotherEditorValue(nodeEditorSettings, pce);
		
		String anotherNodeName = nodeEditorSettings.getNodeDeclaration().getName();
		String masterNodeName = getMasterNodeName();
		
		// Only changes of the master node rebuild the sub-editor. All other nodes are ignored.
		if((masterNodeName != null) && masterNodeName.equals(anotherNodeName))
			{
			String newValue = (String) pce.getNewValue();
			NodeValueProvider source = (NodeValueProvider) pce.getSource();
			String value = source.getValue();
			
			// If the event carries no new value, the provider's current value is used instead.
			if(newValue == null && value != null)
				{
				newValue = value;
				}
			
			final String newValueSync = newValue;
			
			Display display = getDisplay();
			// syncExec runs the rebuild on the UI thread and blocks the caller until it is done.
			// getDisplay returns null once the composite is disposed.
			if(display != null) display.syncExec(new Runnable()
				{
				public void run()
					{
					createSubNodeEditor(newValueSync);
					}});
			}
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Erzeugt bei Bedarf den Sub-Node-Editor
	 * @param value Value, auf den der Sub-Node-Editor reagiert.
	 */
	private void createSubNodeEditor(String value)
		{
		// The previous sub-editor is always discarded first, so every master change rebuilds the
		// sub-editor, even for the same type.
		disposeCurrentSubNodeEditor();
		
		String editorId = null;
		
		// A null value matches neither identifier and yields the "string" editor.
		if(mEditorParamMomsTypeIdentifier.equals(value))
			{
			editorId = "parameterCombo";
			}
		else
			if(mEditorParamRuntimeTypeIdentifier.equals(value))
				{
				editorId = "combo";
				}
			else
				{
				editorId = "string";
				}
		
		// Sub-Node-Editor erzeugen
		INodeEditorSettings settings = getSettings();
		INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();

		mSubNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(editorId, settings, dynamicDataProvider);
		
		// If the factory returns null, no sub-editor exists, but the layout below is still
		// refreshed.
		if(mSubNodeEditor != null)
			{
			if(mSubNodeEditor instanceof ParameterComboNodeEditor)
				{
				ParameterComboNodeEditor pce = (ParameterComboNodeEditor) mSubNodeEditor;
				pce.setDontUseParentEntries(true);
				}
			
			mSubNodeEditor.setHideLabel(true);
			
			// This cast relies on the "combo" id producing a ComboNodeEditor.
			if(mEditorParamRuntimeTypeIdentifier.equals(value))
				{
				// Für die Runtime-Configuration können wir auch eigene Werte eingeben
				ComboNodeEditor comboNodeEditor = (ComboNodeEditor) mSubNodeEditor;
				comboNodeEditor.setLimitedToList(false);
				comboNodeEditor.setReadOnly(false);
				}
		
			// Sub-Node-Editor erzeugen und Wert-Ermittler zuordnen
			mSubNodeEditor.createContent(mSubEditorComposite, mToolkit, 1);
			
			INodeValueProvider valueProvider = getValueProvider();
			// The provider is assigned after createContent and before refreshValue, so the refresh
			// reads the current value.
			mSubNodeEditor.setValueProvider(valueProvider);
			
			mSubNodeEditor.refreshValue();

			// mSubEditorEnabled-Flag hinterlegen
			mSubNodeEditor.setEnabled(mSubEditorEnabled);
			}
		
		if(mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
			{
			mToolkit.paintBordersFor(mSubEditorComposite);
			// The sub-editor's size can change with its type, so both the composite and its parent
			// are laid out again.
			mSubEditorComposite.layout();
			mSubEditorComposite.getParent().layout();
			
			// Das erste setExpanded nötig, damit die Section gnadenlos aufgebaut wird!
	    Section section = SWTUtils.getParentSection(mSubEditorComposite);
	    if(section != null)
	    	{
		    section.setExpanded(false);
		    section.setExpanded(true);
	    	}
			}
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Zerstört, falls notwendig, den Sub-Editor.
	 */
	private void disposeCurrentSubNodeEditor()
		{
		if(mSubNodeEditor != null)
			{
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();
			}
		
		// Wir räumen mal auf, damit nicht noch irgendwelche alten Editoren da hängen!
		SWTUtils.disposeCompositeChildren(mSubEditorComposite);
		
		// Reset after disposal, so getValue, getBaseControl and the other delegating methods see
		// no sub-editor.
		mSubNodeEditor = null;
		}
	
	// ------------------------------------------------------------------------

	/**
	 * Erzeugt das Ui des Editors im übergebenen Composite mit den übergebenen Layout-Daten.
	 * @param parent Parent
	 * @param formToolkit Form-Toolkit
	 * @param layoutData Layout-Daten
	 * @return immer 0
	 */
	protected int doFillIntoGrid(Composite parent, FormToolkit formToolkit, int layoutData)
		{
		// The column count returned by the base class is what the sub-editor composite spans.
		layoutData = super.doFillIntoGrid(parent, formToolkit, layoutData);
		mToolkit = formToolkit;
		
		// Sub-Editor-Control erzeugen
		mSubEditorComposite = formToolkit.createComposite(parent);
		setControlHorizontalIndent(0);
		GridData gd = createGridData(layoutData);
		mSubEditorComposite.setLayoutData(gd);
		// One column, matching the single column passed to the sub-editor's createContent.
		GridLayout layout = new GridLayout(mSubEditorCompositeLayoutColumns, false);
		SWTUtils.resetMarginsGridLayout(layout);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 1;
		mSubEditorComposite.setLayout(layout);
		
		return 0;
		}
	
	// ------------------------------------------------------------------------
	
	/**
	  * Liefert den aktuellen Wert aus dem Sub-Editor
	  * @return Aktueller Wert
	  */
	protected String getValue()
		{
		if(mSubNodeEditor == null)
			{
			// There is no value until the master node has produced a sub-editor.
			return null;
			}
		else
			{
			return mSubNodeEditor.getValue();
			}
		}
		
	// ------------------------------------------------------------------------

	@Override
	public void dispose()
		{
		if(mSubNodeEditor != null) mSubNodeEditor.dispose();
		if(mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
			{
			mSubEditorComposite.dispose();
			}
		
		super.dispose();
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Liefert das Display-Objekt
	 * @return Display
	 */
	protected Display getDisplay()
		{
		if(mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
			{
			return mSubEditorComposite.getDisplay();
			}
		else
			{
			return null;
			}
		}
	
	// ------------------------------------------------------------------------

	/**
	 * Lädt die Systemeinstellungen bzw. die INodeEditorSettings-Parameter.
	 */
	protected void loadEditorParameters()
		{
		super.loadEditorParameters();
		// "MOMS" and "RUNTIME" apply when the parameters are not set.
		mEditorParamMomsTypeIdentifier = getEditorParamValue(EDITOR_PARAM_PARAMETER_TYPE_MOMS_VALUE, "MOMS");
		mEditorParamRuntimeTypeIdentifier = getEditorParamValue(EDITOR_PARAM_PARAMETER_TYPE_RUNTIME_VALUE, "RUNTIME");
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Aktualisiert das Validity-Indikator-Overlay.
	 */
	public void refreshValidityIndicator()
		{
		if(mSubNodeEditor != null) mSubNodeEditor.refreshValidityIndicator();
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Keine Nachbearbeitung notwendig.
	 * @param parent Parent
	 * @param formToolkit Form-Toolkit
	 * @param layoutData Layout-Daten
	 */
	protected void afterFillIntoGrid(Composite parent, FormToolkit formToolkit, int layoutData)
		{
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Zeigt den Fehler-Indikator an.
	 * @param show true, false
	 * @param errorMessageKey Schlüssel für den Text, der als Fehlermeldung angezeigt werden soll
	 */
	protected synchronized void controlValidityErrorIndicator(boolean show, String errorMessageKey)
		{
		if(mSubNodeEditor != null)
			{
			mSubNodeEditor.controlValidityErrorIndicator(show, errorMessageKey);
			}
		}

	// ------------------------------------------------------------------------
	
	/**
	 * Liefert die Controldecoration für den Editor.
	 * @return IControlDecoration-Objekt
	 */
	protected ControlDecoration getControlDecoration()
		{
		// No decoration of its own. Error display is passed to the sub-editor in
		// controlValidityErrorIndicator.
		return null;
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Setzt das Enabled-Flag für den Editor
	 */
	@Override
	public void setEnabled(boolean enabled)
		{
		// The flag is kept so that a sub-editor created later can be given the same state.
		mSubEditorEnabled = enabled;
		
		if(mSubNodeEditor != null)
			{
			mSubNodeEditor.setEnabled(enabled);
			}
		
		super.setEnabled(enabled);
		setEnabled(enabled, mSubEditorComposite);
		}
	
	// ------------------------------------------------------------------------
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#isEnabled()
	 */
	@Override
	public boolean isEnabled()
		{
		// This reports the stored flag, even while no sub-editor exists.
		return mSubEditorEnabled;
		}
	}

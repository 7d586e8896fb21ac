package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Zusammengesetzter NodeEditor, der je nach Wert des Master-Nodes
 * einen String-, Combobox- oder ParameterCombo-NodeEditor als
 * Subeditor erzeugt.
 * 
 */
public class ParameterNameOrValueNodeEditor extends BaseNodeEditor {
	
	/**
	 * Composite für den Subeditor; wird beim Füllen des Editors erzeugt
	 */
	private Composite mSubEditorComposite;
	
	/**
	 * Der eigentliche NodeEditor, an den diese Klasse delegiert
	 */
	private BaseNodeEditor mSubNodeEditor;
	
	/**
	 * Das FormToolkit, das beim Anlegen des Controls für den Editor übergeben wird
	 */
	private FormToolkit mToolkit;
	
	/**
	 * Anzahl Spalten für das Layout des Subeditor-Composites;
	 * die Implementierung ist generell einspaltig gehalten
	 */
	private final int mSubEditorCompositeLayoutColumns = 1;

	@Override
	protected Control getBaseControl() {
		// While a sub-editor exists, its control stands for this editor. Otherwise the empty
		// composite does.
		if (mSubNodeEditor != null) {
			return mSubNodeEditor.getBaseControl();
		}
		return mSubEditorComposite;
	}

	@Override
	public int getNumberOfControls() {
		// One control is counted for the composite, plus the sub-editor's controls. For example, a
		// sub-editor with 2 controls gives 3.
		int result = 1;
		if (mSubNodeEditor != null) {
			result += mSubNodeEditor.getNumberOfControls();
		}
		return result;
	}
	
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		// With no sub-editor yet, the value is dropped. A later refreshValue on a new sub-editor
		// reads it from the value provider.
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setControlValue(newValue, disableFireListener);
		}
	}

	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings,
			PropertyChangeEvent event) {
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);
		
		String masterNodeName = getMasterNodeName();
		
		String anotherNodeName = nodeEditorSettings.getNodeDeclaration().getName();
		// Only changes of the master node rebuild the sub-editor. Changes from other editors are
		// ignored here.
		if (masterNodeName.equals(anotherNodeName)) {
			
			String newValue = (String) event.getNewValue();
			NodeValueProvider source = (NodeValueProvider) event.getSource();
			String value = source.getValue();
			// If the event carries no new value, the source provider's current value is used
			// instead.
			if (newValue == null && value != null) {
				newValue = value;
			}

			// Wert für die Verwendung im Runnable
			final String newValueSync = newValue;

			Display display = getDisplay();
			// The SWT controls are created on the display thread. syncExec blocks the caller until
			// the sub-editor has been built.
			if (display != null) display.syncExec(new Runnable() {
				public void run() {
					createSubNodeEditor(newValueSync);
				}
			});
		}
	}

	/**
	 * Erzeugt den Subeditor abhängig vom gewählten Wert des Master-Nodes:
	 * abhängig vom Wert wird ein String-, Combo- oder 
	 * ParameterCombo-Editor erzeugt.
	 * <br>Existiert schon ein Editor, wird vor dem Anlegen das Control disposed
	 * 
	 * @param value ist der Wert, nachdem sich der Editor richtet
	 */
	private void createSubNodeEditor(String value) {
		// The old sub-editor and all children of the composite go first, so the composite only
		// ever holds one sub-editor's controls.
		disposeCurrentSubNodeEditor();

		String editorId = null;
		
		// Values are matched exactly. Null or any other value falls back to the string editor.
		if ("DOCUMENT_PARAMETER".equals(value)) {
			editorId = "parameterCombo";
			
		} else if ("STACK_PARAMETER".equals(value)) {
			editorId = "combo";
			
		} else if ("CONSTANT".equals(value)) {
			editorId = "string";
			
		} else {
			// Default-fall; falls aktiv das String-Feld erzeugt wird, kann
			// man dort gleich einen Wert einstellen
			editorId = "string";
		}
		
		INodeEditorSettings settings = getSettings();
		INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
		mSubNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(editorId, settings, dynamicDataProvider);

		if (mSubNodeEditor != null) {
			if (mSubNodeEditor instanceof ParameterComboNodeEditor) {
				((ParameterComboNodeEditor) mSubNodeEditor).setDontUseParentEntries(true);
			}

			mSubNodeEditor.setHideLabel(true);
			mSubNodeEditor.setControlHorizontalIndent(0);
			
			// Erzeuge die Controls des Subeditors im Subeditor-Composite
			mSubNodeEditor.createContent(mSubEditorComposite, mToolkit, mSubEditorCompositeLayoutColumns);
			// The provider is attached only after createContent has created the controls, and
			// refreshValue then shows the current node value in them.
			INodeValueProvider valueProvider = getValueProvider();
			mSubNodeEditor.setValueProvider(valueProvider);
			mSubNodeEditor.refreshValue();
		}

		// Composite jedenfalls neu layouten, damit der neue Subeditor angezeigt wird
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
			mToolkit.paintBordersFor(mSubEditorComposite);
			
			// Update layout
			mSubEditorComposite.layout();
			mSubEditorComposite.getParent().layout();
			
			Section section = SWTUtils.getParentSection(mSubEditorComposite);
			if (section != null) {
				// Collapsing and re-expanding the section makes it lay out again, so it fits the
				// height of the new sub-editor.
				section.setExpanded(false);
				section.setExpanded(true);
			}
		}
	}
	
	/**
	 * Disposed den aktuellen geschachtelten NodeEditor, falls vorhanden
	 */
	private void disposeCurrentSubNodeEditor() {
		if (mSubNodeEditor != null) {
			// The sub-editor is detached from the shared value provider before dispose, since this
			// editor keeps using that provider.
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();
		}
		SWTUtils.disposeCompositeChildren(mSubEditorComposite);
		// Composite children are disposed even when there is no sub-editor, so no stray controls
		// remain.
		mSubNodeEditor = null;
	}

	/**
	 * Füllt den Editor mit Inhalt: erzeugt das Composite für den
	 * geschachtelten Editor, das beim Anlegen des Subeditors übergeben wird.
	 */
	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
		
		mToolkit = toolkit;
		
		// Initialisiere Composite für den Subeditor
		mSubEditorComposite = toolkit.createComposite(parent);		
		// Horizontale Verschiebung auf 0 setzen
		setControlHorizontalIndent(0);
		GridData gd = createGridData(numColumns);
		mSubEditorComposite.setLayoutData(gd);
		
		// Einspaltiges GridLayout ohne seitliche Ränder
		GridLayout layout = new GridLayout(mSubEditorCompositeLayoutColumns, false);
		SWTUtils.resetMarginsGridLayout(layout);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 1;

		mSubEditorComposite.setLayout(layout);
		
		// Returning 0 reports that the composite used up all remaining columns of the row.
		return 0;
	}
	
	/**
	 * Liefert den aktuellen Wert des Subeditors oder <code>null</code>, falls keiner existiert
	 */
	@Override
	protected String getValue() {
		if (mSubNodeEditor == null)
			return null;
		return mSubNodeEditor.getValue();
	}
	
	/**
	 * Disposed neben dem Subeditor auch das für ihn erzeugte Composite
	 */
	public void dispose() {
		
		if (mSubNodeEditor != null) {
			mSubNodeEditor.dispose();
		}
		
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
			mSubEditorComposite.dispose();
		}
		
		super.dispose();
	}
	
	@Override
	protected Display getDisplay() {
		// Null is returned before doFillIntoGrid has run and after the composite is disposed.
		if (mSubEditorComposite == null || mSubEditorComposite.isDisposed()) {
			return null;
		}
		return mSubEditorComposite.getDisplay();
	}

	@Override
	protected void afterFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		
	}

}

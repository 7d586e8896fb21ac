package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;

import java.util.List;

/**
 * NodeEditor der sich im Gegensatz zum Combobox-NodeEditor
 * i.B.v Parameterersetzungen unterscheidet.
 * (genaue Funkt. siehe ComboNodeEditor)
 * 
 */
public class ParameterComboNodeEditor extends ComboNodeEditor {
	
	private boolean mDontUseParentEntries = false;
	
	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues() {
		
		String xpathExpression = getEditorParamValue("parameters-location-xpath");
		String xpathName = getEditorParamValue("parameter-displayName");
		String xpathValue = getEditorParamValue("parameter-name");
		
		String staticParameters = getEditorParamValue("static-parameters");
		
		List<NameValuePair> parentStaticData = null; 

		// When the flag is set, parentStaticData stays null, so the parent's combo entries are
		// left out and only the xpath and static parameters are used.
		// ParameterNameOrValueNodeEditor sets the flag for its sub-editor.
		if (!mDontUseParentEntries) {
			parentStaticData = super._resolveEntryNamesAndValues();
		}

		INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
		List<NameValuePair> entryNamesAndValues = NodeEditorUtils.resolveEntryNamesAndValues(dynamicDataProvider, xpathExpression, xpathName, xpathValue, staticParameters, parentStaticData);
		
		return entryNamesAndValues;
	}

	@Override
	public void setValueProvider(INodeValueProvider valueProvider) {
		// The entries are rebuilt after every provider change. This includes setting the provider
		// to null, which happens when ParameterNameOrValueNodeEditor disposes this editor as its
		// sub-editor.
		super.setValueProvider(valueProvider);
		
		refreshControlEntries();
	}
	
	/**
	 * Gibt zurück, ob die Paramter aus dem Paramter-Eintrag hinzugefügt werden sollen,
	 * oder nicht.
	 * 
	 * @return Flag.
	 */
	public boolean isDontUseParentEntries() {
		return mDontUseParentEntries;
	}

	/**
	 * Setzt, ob die Paramter aus dem Paramter-Eintrag hinzugefügt werden sollen,
	 * oder nicht.
	 * 
	 */
	public void setDontUseParentEntries(boolean dontUseParentEntries) {
		this.mDontUseParentEntries = dontUseParentEntries;
	}

	@Override
	public void refreshValue() {
		super.refreshValue();
	}
	

	@Override
	protected void loadEditorParameters() {
		// Set before the parent loads its parameters, so the items are reloaded on every
		// refreshValue and not only once.
		setReloadItemsOnRefreshValue(true);
		
		super.loadEditorParameters();
	}

}

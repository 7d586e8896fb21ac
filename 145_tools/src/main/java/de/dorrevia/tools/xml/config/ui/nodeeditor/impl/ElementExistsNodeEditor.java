/*
 * Boolean editor that re-reads its value whenever its value provider reports a value change or a
 * new node, and whenever another editor's value changes. A change accepted by the base class also
 * asks the dynamic data provider to refresh the node editors.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;

public class ElementExistsNodeEditor extends BooleanNodeEditor
{
	public ElementExistsNodeEditor()
	{
		super();
	}
	
	
	@Override
	protected boolean changeValue(String newValue)
	{
		boolean changeValue = super.changeValue(newValue);
		if (changeValue)
		{
			getDynamicDataProvider().refreshNodeEditors();
		}
		return changeValue;
	}

	
	@Override
    protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event)
    {
    	// Skips the superclass handling; only the refresh happens.
    	refreshValue();
    }
	

	@Override
	public void setValueProvider(INodeValueProvider valueProvider)
	{
		super.setValueProvider(valueProvider);

		INodeValueProvider provider = getValueProvider();
		if (provider != null)
		{
			provider.addValueChangeListener(new ValueChangeListenerAdapter()
			{	
				@Override
				public void valueChange(PropertyChangeEvent event)
				{
					refreshValue();
				}
				
				@Override
				public void setNode(PropertyChangeEvent event)
				{
					refreshValue();
				}
			});
		}
	}
	
	
}

package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;

import java.beans.PropertyChangeEvent;

/**
 * Extension of the {@link ComboNodeEditor} that disables the control depending on the parameters 
 * of the editor.
 * <p>
 * The logic of this class is similar to the {@link DisableBooleanNodeEditor}.
 */
public class DisableComboNodeEditor extends ComboNodeEditor
{
	private DisableNodeParamParser mParamParser;
	
	
	public DisableComboNodeEditor()
	{
		super();

	}
	

	@Override
	protected void loadEditorParameters()
	{
		super.loadEditorParameters();
		mParamParser = new DisableNodeParamParser(this);
	}
	
	
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event)
	{
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);

		Object source = event.getSource();
		if (source instanceof NodeValueProvider)
		{
			NodeValueProvider sourceNode = (NodeValueProvider) source;
			Object newValue = event.getNewValue();
			if (newValue instanceof String)
			{
				boolean enable = true; 
				String nodeName = sourceNode.getNodeName();
				// As in DisableBooleanNodeEditor, only a change from a master node can disable the
				// control; all masters are then checked in order.
				if (mParamParser.mMasterNodeNames.contains(nodeName)) // Control this node
				{
					for (String masterNodeName: mParamParser.mMasterNodeNames)
					{
						String currentValueMasterNode = findChildValue(sourceNode.getParent().getChildren(), masterNodeName);
						if (mParamParser.mDisableWhenMasterValue.get(masterNodeName).contains(currentValueMasterNode)) // This node masterValue control depend
						{	
							int index = mParamParser.mDisableWhenMasterValue.get(masterNodeName).indexOf(currentValueMasterNode);  // Control the node depend this node master value
							if (index != -1) // active disable this control
							{
								// The forced value is a stored value, not a label, so each combo
								// label is mapped back to its value before comparing.
								String newComboValue = mParamParser.mDisableValue.get(masterNodeName).get(index);
	                            for (int i = 0; i < mCombo.getItems().length; i++)
	                            {
	                                String valueItem = getValueForLabel(mCombo.getItems()[i]);
	                                if (valueItem.equals(newComboValue))
	                                {
	                                	mCombo.select(i);
	                                	changeValue(valueItem);
		                                enable = false;
		                                break;
	                                }
	                            }
	                            // If no combo item matches the forced value, the control stays
	                            // enabled and the next master is tried.
	                            if (!enable)
	                            	break; // if disabled, set control value only
							}
						}
					}
				}					 
				mCombo.setEnabled(enable);
			}
		}
	}
}

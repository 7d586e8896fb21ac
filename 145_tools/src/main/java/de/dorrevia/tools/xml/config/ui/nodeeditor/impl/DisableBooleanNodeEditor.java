package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;

import java.beans.PropertyChangeEvent;

/**
 * Extension of the {@link BooleanNodeEditor} that disables the control depending on the parameters 
 * of the editor.
 * <p>
 * The logic of this class is similar to the {@link DisableComboNodeEditor}.
 */
public class DisableBooleanNodeEditor extends BooleanNodeEditor
{
	/**
	 * Built in loadEditorParameters; holds the parallel lists that decide when this control is
	 * disabled.
	 */
	private DisableNodeParamParser mParamParser;

	public DisableBooleanNodeEditor()
	{
		super();
	}


	@Override
	protected void loadEditorParameters()
	{
		super.loadEditorParameters();
		// Rebuilt on every parameter load so it matches this editor's current
		// disableWhenMasterValue and disableValue settings.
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
				// Any String change from a node that is not a master leaves this true, so the
				// control is enabled again.
				boolean enable = true;
				String nodeName = sourceNode.getNodeName();
				if (mParamParser.mMasterNodeNames.contains(nodeName)) // Control this node
				{
					// All masters are checked, not only the source node, and the first master
					// whose current sibling value is listed wins.
					for (String masterNodeName: mParamParser.mMasterNodeNames)
					{
						String currentValueMasterNode = findChildValue(sourceNode.getParent().getChildren(), masterNodeName);
						if (mParamParser.mDisableWhenMasterValue.get(masterNodeName).contains(currentValueMasterNode) ) // This node masterValue control depend 
						{
							// Positions pair up: with disableWhenMasterValue "x,y" and
							// disableValue "1,2", master value "y" forces the value "2".
							int index = mParamParser.mDisableWhenMasterValue.get(masterNodeName).indexOf(currentValueMasterNode);
							if (index != -1)
							{
								String newControlValue = mParamParser.mDisableValue.get(masterNodeName).get(index);
								setControlValue(newControlValue, true);
								changeValue(newControlValue);
	                            enable = false;
	                            break; // if disabled, set control value only
							}
						}			
					}
				}
				getBaseControl().setEnabled(enable);
			}			
		}
	}

}

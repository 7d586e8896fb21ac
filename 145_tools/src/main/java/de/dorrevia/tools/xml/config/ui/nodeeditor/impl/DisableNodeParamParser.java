package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parser for the node-editor parameters 'disableWhenMasterValue' and 'disableValue'
 * to be used for editors that allow disabling of a control dependent on the value
 * of another node.
 * <p>
 * This is used in {@link DisableComboNodeEditor} and {@link DisableBooleanNodeEditor}.
 */
public class DisableNodeParamParser
{
	// ---------- fields

	/** Names of the master nodes. */
    protected List<String> mMasterNodeNames;

	/** Values to set when the control is disabled, per master node. */
    protected Map<String, List<String>> mDisableValue;
    
    /** Master node values that disable the control, per master node. */
    protected Map<String, List<String>> mDisableWhenMasterValue;   
    
    
    /**
	 * Node editor parameter specifying values each master node used in the node-editor 
	 * parameter 'disableValue' to evaluate whether the control should be disabled and 
	 * set values.
	 */
	public static final String PARAM_DISABLE_WHEN_MASTER_NODE_VALUE	= "disableWhenMasterValue";

	/** Node-editor parameter specifying values to disable a control and assign a value based on the current value of another node. */
	public static final String DISABLE_VALUE = "disableValue";


	// ---------- public methods

	public DisableNodeParamParser(BaseNodeEditor nodeEditor)
    {
    	// The three parameters are ';'-separated lists in parallel: entry i of each belongs to
    	// master node i.
    	String masterNodeValue = nodeEditor.getMasterNodeName();
	    String paramDisableWhenMasterValue = nodeEditor.getEditorParamValue(PARAM_DISABLE_WHEN_MASTER_NODE_VALUE);
		String paramDisableValue = nodeEditor.getEditorParamValue(DISABLE_VALUE);
	    // Without a master node name, every field is left null.
	    if (StringUtilities.isEmpty(masterNodeValue))
    		return;
		
    	mMasterNodeNames = StringUtilities.tokenizeStrings(masterNodeValue, ";");
    	List<String> disableWhenMasterValues = StringUtilities.tokenizeStrings(paramDisableWhenMasterValue, ";");
    	List<String> disableValues = StringUtilities.tokenizeStrings(paramDisableValue, ";");

		mDisableValue = new HashMap<String, List<String>>(mMasterNodeNames.size());
		mDisableWhenMasterValue = new HashMap<String, List<String>>(mMasterNodeNames.size());

		// Needs at least as many entries in both value parameters as there are master names.
		for (int i = 0; i < mMasterNodeNames.size();i++)
		{
			String masterNodeName = mMasterNodeNames.get(i);
			String disableWhenMasterValue = disableWhenMasterValues.get(i);
			String disableValue = disableValues.get(i);
			
			// Example: masters "a;b", disableWhenMasterValue "x,y;z", disableValue "1,2;3" give a:
			// [x,y] to [1,2] and b: [z] to [3]. A repeated master name appends to the same lists.
			List<String> masterValueList = mDisableWhenMasterValue.computeIfAbsent(masterNodeName, k -> new ArrayList<>());		
			StringTokenizer st = new StringTokenizer(disableWhenMasterValue, ",");
			while (st.hasMoreTokens()) 
			{
				// Values are trimmed, so "x, y" matches "y".
				String value = st.nextToken().trim();
				masterValueList.add(value);
			}
			
			List<String> disableValueList = mDisableValue.computeIfAbsent(masterNodeName, k -> new ArrayList<>());
			StringTokenizer st1 = new StringTokenizer(disableValue, ",");			
			while (st1.hasMoreTokens()) 
			{
				String value = st1.nextToken().trim();
				disableValueList.add(value);
			}
		}
    }


}

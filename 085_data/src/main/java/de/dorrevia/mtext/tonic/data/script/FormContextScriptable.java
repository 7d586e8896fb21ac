package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

/**
 * The scriptable for a form context. This is the way to access the form context in action links.
 * 
 *
 */
@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class FormContextScriptable extends AbstractScriptable {
	
	/**
	 * Must be set before setDataValues is called; it can be replaced through the setter.
	 */
	ActionLinkExecutor mActionLinkExecutor;
	
	public void setActionLinkExecutor(ActionLinkExecutor actionLinkExecutor) {
		mActionLinkExecutor = actionLinkExecutor;
	}

	public FormContextScriptable(ActionLinkExecutor actionLinkExecutor) {
		mActionLinkExecutor = actionLinkExecutor;
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		// Exposes no dynamic members, only its functions.
		return null;
	}
	
	/**
	 * Sets the data values of the given node; a missing noFirstEmptyRow flag counts as false.
	 */
	@Function
	public void setDataValues(DataNode node, String values, String oldValues, Boolean noFirstEmptyRow, String formComps) {
		// A script may omit the flag, so a null Boolean is mapped to false instead of being
		// unboxed.
		mActionLinkExecutor.setDataValues(node, values, oldValues, noFirstEmptyRow == null ? false : noFirstEmptyRow.booleanValue(), formComps);
	}

}

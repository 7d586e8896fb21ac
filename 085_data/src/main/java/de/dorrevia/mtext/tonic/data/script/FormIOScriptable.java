package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

/**
 * Access to a custom rendered form io form.
 * 
 *
 */
@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class FormIOScriptable extends AbstractScriptable {
	
	/**
	 * Must be set before createForm is called; it can be replaced through the setter.
	 */
	ActionLinkExecutor mActionLinkExecutor;
	
	public void setActionLinkExecutor(ActionLinkExecutor actionLinkExecutor) {
		mActionLinkExecutor = actionLinkExecutor;
	}

	public FormIOScriptable(ActionLinkExecutor actionLinkExecutor) {
		mActionLinkExecutor = actionLinkExecutor;
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		// Exposes no dynamic members, only its functions.
		return null;
	}
	
	/**
	 * Creates a form io form from the given form resource.
	 * 
	 * @param formResourceName - the name of the form resource
	 */
	@Function
	public FunctionProp createForm(String formResourceName) {
		// The returned function property comes straight from the executor.
		return mActionLinkExecutor.createForm(formResourceName);
	}

}

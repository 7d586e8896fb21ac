/*
 * Exposes a part's switch script to the script editor. Reading casts getSwitch to Script and
 * returns its text, or an empty string when there is none. Writing calls setSwitch and returns the
 * operation, and a null operation becomes an OperationFailedException. The factory creates one
 * contributor for each Part. Its matchesElement only delegates, so it accepts exactly what
 * PartScriptContributor.Factory accepts, which is any Part.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;

import java.util.Collections;
import java.util.List;

public class PartSwitchScriptContributor extends PartScriptContributor<Part>
{
	
	public static class Factory extends PartScriptContributor.Factory<Part>
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(Part element, int index, Element superiorElement)
		{
			return Collections.singletonList(new PartSwitchScriptContributor(element));
		
		}
		
		@Override
		public boolean matchesElement(Object element)
		{
			return super.matchesElement(element);
		}
	}
	
	
	public PartSwitchScriptContributor(Part part)
	{
		super(part);
	}
	
	
	@Override
	protected String getPropertyScript()
	{
		// Any non-null switch value that is not a Script throws ClassCastException here.
		Script switchScript = (Script) mElement.getSwitch();
		
		// No switch gives "" instead of null.
		return switchScript != null ? switchScript.getScript() : "";
	}
	
	
	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		Operation setSwitchOperation = mElement.setSwitch(script);
		if (setSwitchOperation != null)
		{
			return setSwitchOperation;
		}
		throw new OperationFailedException("Operation ForEach failed. operation is null ");
	}
	
	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
	{
		return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.SWITCH);
	}
	
	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.Switch";
	}
	
}

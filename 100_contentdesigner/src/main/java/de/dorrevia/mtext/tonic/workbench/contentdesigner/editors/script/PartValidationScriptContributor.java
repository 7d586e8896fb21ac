/*
 * Exposes a part's validation script. Reading returns getValidation as it is, which may be null.
 * Writing returns whatever setValidation gives back, including null, with no exception raised. The
 * factory wraps one contributor in a list, and the id uses the VALIDATION postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

import java.util.Collections;
import java.util.List;

public class PartValidationScriptContributor extends AbstractPartScriptContributor<AbstractPart>
{
	public static class Factory extends AbstractPartScriptContributor.Factory<AbstractPart>
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(AbstractPart element, int index, Element superiorElement)
		{
			return Collections.singletonList(new PartValidationScriptContributor(element));
		}
	}

	/**
	 * Private, so instances are created only through the nested Factory.
	 */
	private PartValidationScriptContributor(AbstractPart part)
	{
		super(part);
	}
	
	
	@Override
	protected String getPropertyScript()
	{
		return mElement.getValidation();
	}


	@Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
		Operation setValidationOperation = mElement.setValidation(script);
        return setValidationOperation;
    }


	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
    {
	    return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.VALIDATION);
    }


	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.Validation";
	}
	
}

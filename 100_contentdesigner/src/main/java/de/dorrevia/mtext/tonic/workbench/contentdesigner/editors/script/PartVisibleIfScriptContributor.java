/*
 * Edits a part's visible-if script directly through getVisibleIf and setVisibleIf, returning the
 * operation unchanged. The factory returns the translation subclass when a translation is found,
 * and this class otherwise. matchesElement excludes parts whose visible-if is the word else in any
 * letter case. Such parts therefore get no visible-if contributor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;

import java.util.Collections;
import java.util.List;

public class PartVisibleIfScriptContributor extends AbstractPartScriptContributor<AbstractPart>
{
	public static class Factory extends AbstractPartScriptContributor.Factory<AbstractPart>
	{
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ScriptContributor> createContributor(AbstractPart element, int index, Element superiorElement)
		{
			Translation translation = getTranslation(element);
			if (translation != null)
			{
				return Collections.singletonList(new PartTranslationVisibleIfScriptContributor(element, translation));
			}

			return Collections.singletonList(new PartVisibleIfScriptContributor(element));
		}
		
		@Override
		public boolean matchesElement(Object element)
		{
			if (super.matchesElement(element))
			{
				// Examples: a null visible-if matches, "x > 1" matches, and "ELSE" or "else" is
				// rejected. Both casts assume the element is an AbstractPart.
				if(((AbstractPart) element).getVisibleIf() == null || !((AbstractPart) element).getVisibleIf().equalsIgnoreCase("else"))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	
	protected PartVisibleIfScriptContributor(AbstractPart part)
	{
		super(part);
	}


	@Override
	protected String getPropertyScript()
	{
		// Returned as it is, so a part without a visible-if gives null.
		return mElement.getVisibleIf();
	}


	@Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
		Operation operation = mElement.setVisibleIf(script);
        return operation;
    }


	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
    {
	    return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.VISIBLE_IF);
    }


	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.VisibleIf";
	}
	
}

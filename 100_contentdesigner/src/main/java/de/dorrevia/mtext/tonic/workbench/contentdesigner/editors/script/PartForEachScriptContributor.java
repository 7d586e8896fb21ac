/*
 * Exposes a part's for-each script to the script editor. Reading returns the ForEach script, or an
 * empty string when the part has none. Writing hands the text to setForEach and returns the
 * resulting operation. The factory wraps exactly one contributor in a list: the translation-aware
 * subclass when a translation is found, otherwise this class.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

import java.util.Collections;
import java.util.List;

public class PartForEachScriptContributor extends AbstractPartScriptContributor<AbstractPart>
{
	public static class Factory extends AbstractPartScriptContributor.Factory<AbstractPart>
	{
		@Override
		public List<? extends ScriptContributor> createContributor(AbstractPart element, int index,
				Element superiorElement)
		{
			// A non-null translation selects the subclass whose getLanguage reports that
			// translation's language.
			Translation translation = getTranslation(element);
			if (translation != null)
			{
				return Collections
						.singletonList(new PartTranslationForEachScriptContributor(element, translation));
			}
			
			return Collections.singletonList(new PartForEachScriptContributor(element));
		}
	}
	
	protected PartForEachScriptContributor(AbstractPart part)
	{
		super(part);
	}
	

	@Override
	protected String getPropertyScript()
	{
		ForEach forEach = mElement.getForEach();
		// A missing ForEach gives an empty string rather than null, so the editor always has text
		// to show.
		return forEach != null ? forEach.getScript() : "";
	}
	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		Operation setForEachOperation = mElement.setForEach(script);
		// A null operation from setForEach becomes an OperationFailedException, so callers never
		// receive null here.
		if (setForEachOperation != null)
		{
			return setForEachOperation;
		}
		throw new OperationFailedException("Operation ForEach failed. operation is null ");
	}
	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId()
	{
		// The FOR_EACH postfix keeps this script's id apart from other scripts on the same
		// element.
		return new ScriptContribution.ElementScriptContributionId(mElement, null, ScriptIdPostfix.FOR_EACH);
	}
	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.ForEach";
	}

}

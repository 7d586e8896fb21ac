/*
 * Offers the for-each scripts of a target's replacements for editing. The factory creates one
 * contributor per target. getContributions walks the replacements and makes one
 * TargetReplaceForEachScriptContribution for each replacement that has a non-empty for-each
 * script, and edits go through those contributions.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetReplaceForEachScriptContributor extends TargetScriptContributor
{
	public static class Factory implements CommonScriptContributor.Factory<Target>
	{
		@Override
		public boolean matchesElement(Object target)
		{
			return target instanceof Target;
		}

		@Override
		public List<? extends ScriptContributor> createContributor(Target target, int index, Element superiorElement)
		{
			return Collections.singletonList(new TargetReplaceForEachScriptContributor(target));
		}
	}

	protected TargetReplaceForEachScriptContributor(Target target)
	{
		super(target);
	}

	@Override
	public List<ScriptContribution> getContributions()
	{
		List<ScriptContribution> result = new ArrayList<>();

		List<Replace> replacements = mTarget.getReplacements();
		// An index loop is used because each replacement's position in the list goes into its id
		// path.
		for (int i = 0; i < replacements.size(); i++)
		{
			Replace replace = replacements.get(i);
			ForEach replacementForEach = replace.getForEach();
			if (replacementForEach != null)
			{
				String forEachExpr = replacementForEach.getScript();
				// Replacements without a ForEach, or with a null or empty script, are skipped, but
				// their indexes still count: with replacements ["x", none, ""], only index 0 gets
				// a contribution.
				if (forEachExpr != null && !forEachExpr.isEmpty())
				{
					String path = mTarget.generateScriptIDPath(null, i);

					TargetReplaceForEachScriptContribution contribution = new TargetReplaceForEachScriptContribution(this, new ScriptContribution.ScriptContributionId(path, ScriptIdPostfix.FOR_EACH), forEachExpr, replace);
					result.add(contribution);
				}
			}
		}

		return result;
	}

	@Override
	protected ScriptIdPostfix getPropertyIdPostfix()
	{
		return ScriptIdPostfix.FOR_EACH;
	}

	@Override
	protected String getPropertyScript()
	{
		return null; // Delegate usage to contained ScriptContribution
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		return null; // Delegate usage to contained ScriptContribution
	}

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.Target.Replace.ForEach";
	}
}

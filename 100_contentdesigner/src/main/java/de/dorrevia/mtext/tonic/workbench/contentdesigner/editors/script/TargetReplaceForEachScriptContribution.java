/*
 * Edits the for-each script of one target replacement, sending the new value to that Replace at
 * the contribution's tree position instead of to the target itself.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetReplaceForEachScriptContribution extends TargetScriptContributor.TargetScriptContribution
{
	private Replace mReplace;

	public TargetReplaceForEachScriptContribution(TargetScriptContributor contributor, ScriptContribution.IScriptContributionId iD, String script, Replace replace)
	{
		super(contributor, iD, script);
		mReplace = replace;
	}

	@Override
	public Object setScript(String value) throws OperationFailedException
	{
		return mReplace.changeForEach(getTreePosition(), value);
	}
}

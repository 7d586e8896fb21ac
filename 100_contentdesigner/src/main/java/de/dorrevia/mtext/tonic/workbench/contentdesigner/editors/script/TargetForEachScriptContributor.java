/*
 * Exposes a target's for-each script for editing, reading it from the target's ForEach and writing
 * edits back through setForEach, with FOR_EACH as its id postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetForEachScriptContributor extends TargetScriptContributor
{
	public TargetForEachScriptContributor(Target target)
	{
		super(target);
	}

	@Override
	protected String getPropertyScript()
	{
		// A target without a ForEach shows an empty script, not null.
		return mTarget.getForEach() != null ? mTarget.getForEach().getScript() : "";
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		return mTarget.setForEach(script);
	}

	@Override
	protected ScriptIdPostfix getPropertyIdPostfix()
	{
		return ScriptIdPostfix.FOR_EACH;
	}

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.ForEach";
	}
}

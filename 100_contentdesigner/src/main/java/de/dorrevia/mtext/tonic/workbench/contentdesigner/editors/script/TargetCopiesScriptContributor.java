/*
 * Exposes a target's copies value as one editable script: the current text is read from the
 * target, an edit is written back through setCopies, and the COPIES postfix marks its contribution
 * id.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetCopiesScriptContributor extends TargetScriptContributor
{
	protected TargetCopiesScriptContributor(Target target)
	{
		super(target);
	}

	@Override
	protected String getPropertyScript()
	{
		return mTarget.getCopies();
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		return mTarget.setCopies(script);
	}

	@Override
	protected ScriptIdPostfix getPropertyIdPostfix()
	{
		return ScriptIdPostfix.COPIES;
	}

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.TargetCopies";
	}
}

/*
 * Exposes a target's instance-id expression as an editable script, reading it from the target and
 * writing edits back through setInstanceIdExpression. Its id uses the generic SCRIPT postfix
 * rather than a property-specific one.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetInstanceIdExpressionScriptContributor extends TargetScriptContributor
{
	public TargetInstanceIdExpressionScriptContributor(Target target)
	{
		super(target);
	}

	@Override
	protected String getPropertyScript()
	{
		return mTarget.getInstanceIdExpression();
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException
	{
		return mTarget.setInstanceIdExpression(script);
	}

	@Override
	protected ScriptIdPostfix getPropertyIdPostfix()
	{
		return ScriptIdPostfix.SCRIPT;
	}

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.TargetInstanceIdExperssion";
	}
}

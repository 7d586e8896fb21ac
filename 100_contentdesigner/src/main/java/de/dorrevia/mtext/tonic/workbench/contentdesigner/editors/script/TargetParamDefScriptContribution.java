/*
 * Holds one target parameter definition as a script contribution, so reads and writes go straight
 * to that definition instead of to the script text given at construction.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetParamDefScriptContribution extends ScriptContribution
{
	protected final TargetParamDef mTargetParamDef;
	protected final Element mElement;

	public TargetParamDefScriptContribution(ScriptContributor contributor, Element element, TargetParamDef param, IScriptContributionId iD, String script)
	{
		super(contributor, iD, script);
		mTargetParamDef = param;
		mElement = element;
	}

	public TargetParamDef getTargetParamDef()
	{
		return mTargetParamDef;
	}

	@Override
	public String getParameterName()
	{
		// Without a definition, the name falls back to the base contribution's.
		return mTargetParamDef != null ? mTargetParamDef.getName() : super.getParameterName();
	}

	@Override
	public String getScript()
	{
		return mTargetParamDef.getExpression();
	}

	@Override
	public Object setScript(String value) throws OperationFailedException
	{
		// The change is located by the tree position of the element the contribution was created
		// for.
		TreePosition position = new TreePosition(mElement);
		return mTargetParamDef.changeExpression(position, value);
	}
}

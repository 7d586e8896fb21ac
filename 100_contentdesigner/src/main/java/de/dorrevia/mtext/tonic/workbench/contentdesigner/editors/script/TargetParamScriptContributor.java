/*
 * Exposes each parameter of a target as its own script contribution. The factory creates one
 * contributor per target. getContributions then makes one TargetParamDefScriptContribution per
 * parameter, and applyChanges turns an edit of one of them into an operation that replaces the
 * target's whole parameter list.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetParamScriptContributor extends TargetScriptContributor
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
			return Collections.singletonList(new TargetParamScriptContributor(target));
		}
	}

	protected TargetParamScriptContributor(Target target)
	{
		super(target);
	}

	@Override
	public String getPropertyDescription()
	{
		return "ContentDesignerScriptEditor.Parameter";
	}

	protected ScriptContribution.IScriptContributionId getPropertyId(String parameterName)
	{
		// The id path comes from the target for the parameter name with no replacement index, and
		// the postfix is always SCRIPT.
		String path = mTarget.generateScriptIDPath(parameterName, null);
		return new ScriptContribution.ScriptContributionId(path, ScriptIdPostfix.SCRIPT);
	}

	@Override
	protected ScriptIdPostfix getPropertyIdPostfix()
	{
		return ScriptIdPostfix.SCRIPT;
	}

	protected String getOSRefId()
	{
		// Identifies the target's grandparent by its identifiable position.
		return TreePosition.getIdentifiablePosition(mTarget.getParent().getParent(), false);
	}

	@Override
	public List<ScriptContribution> getContributions()
	{
		List<ScriptContribution> result = new ArrayList<>();

		Iterable<TargetParamDef> parameters = mTarget.getParameters();
		for (TargetParamDef param : parameters)
		{
			// Each contribution starts with the parameter's current expression and is bound to
			// this contributor's element.
			ScriptContribution.IScriptContributionId propertyId = getPropertyId(param.getName());
			TargetParamDefScriptContribution targetParamDefScriptContribution = new TargetParamDefScriptContribution(this, mElement, param, propertyId, param.getExpression());
			result.add(targetParamDefScriptContribution);
		}

		return result;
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
	public Object applyChanges(ScriptContribution contribution) throws OperationFailedException
	{
		// The contribution must be a TargetParamDefScriptContribution, since it is cast without a
		// check; any other type fails with ClassCastException.
		TargetParamDef param = ((TargetParamDefScriptContribution)contribution).mTargetParamDef;
		List<TargetParamDef> list = new ArrayList<>();

		// All parameters are copied in their current order, so the new list differs from the old
		// only in the edited expression; for example, parameters a=1 and b=2 with b edited to 3
		// give a=1, b=3.
		for (TargetParamDef p : mTarget.getParameters())
		{
			String name = p.getName();
			String expression = p.getExpression();

			// Names match case-sensitively, so only the parameter whose name equals the edited one
			// receives the new expression.
			if (name.equals(param.getName()))
			{
				expression = contribution.getScript();
			}

			list.add(new TargetParamDef(Script.fromString(name), Script.fromString(expression), null));
		}

		// The operation is returned, not run here; it holds both the old and the new list together
		// with the parameters setter.
		return new Target.SetTargetPropertyOperation(mTarget, mTarget.getParameters(), list, Target.PARAMS_SETTER);
	}
}

/*
 * Exposes a target's visible-if expression as one editable script per target. The getter and
 * setter delegate directly to the Target, and the ID combines the target-level path with the
 * VISIBLE_IF postfix.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class TargetVisibleIfScriptContributor extends TargetScriptContributor
{
    public TargetVisibleIfScriptContributor(Target target)
    {
        super(target);
    }

    @Override
    protected String getPropertyScript()
    {
        return mTarget.getVisibleIf();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        return mTarget.setVisibleIf(script);
    }

    @Override
    protected ScriptIdPostfix getPropertyIdPostfix()
    {
        return ScriptIdPostfix.VISIBLE_IF;
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.VisibleIf";
    }
}
